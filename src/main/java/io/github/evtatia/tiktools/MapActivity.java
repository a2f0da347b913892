package io.github.evtatia.tiktools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MapActivity extends Activity {
  private MapView map; private TextView coordinates, status; private double selectedLat, selectedLon;

  private Presets.City selectedCity;

  private String tr(int id, Object...a){return a.length==0?getString(id):getString(id,a);}

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); Config config=Config.load(this);
    // A fresh start takes the selection from the saved config, falling back to fixed coordinates;
    // after recreation the saved state wins.
    selectedLat=saved==null?config.number("lat",14.5995):saved.getDouble("lat");
    selectedLon=saved==null?config.number("lon",120.9842):saved.getDouble("lon");
    // The city is matched by its toString text, the same value onSaveInstanceState stores, so a
    // renamed preset just leaves no city selected.
    if(saved!=null) for(Presets.City city:Presets.CITIES)
      if(city.toString().equals(saved.getString("selected_city"))) selectedCity=city;
    LinearLayout base=new LinearLayout(this); base.setOrientation(LinearLayout.VERTICAL);
    base.setBackgroundColor(0xfff3f6f5);
    base.setOnApplyWindowInsetsListener((v,window)->{
      Insets insets=window.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(dp(12),insets.top+dp(8),dp(12),insets.bottom+dp(8));return window;
    });
    TextView title=new TextView(this); title.setText(tr(R.string.map_picker));title.setTextColor(0xff162c2a);title.setTextSize(25); base.addView(title);
    TextView help=new TextView(this); help.setText(tr(R.string.map_help));help.setTextSize(13);base.addView(help);
    LinearLayout presets=new LinearLayout(this); Button jump=button(tr(R.string.map_jump_city));
    Button selected=button(tr(R.string.map_back_selection));
    presets.addView(jump,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
    presets.addView(selected,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
    base.addView(presets);
    FrameLayout viewport=new FrameLayout(this); map=new MapView();
    viewport.addView(map,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    base.addView(viewport,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout zoom=new LinearLayout(this); zoom.setOrientation(LinearLayout.VERTICAL);
    Button in=button("＋"),out=button("－");in.setContentDescription(tr(R.string.map_zoom_in));out.setContentDescription(tr(R.string.map_zoom_out));
    zoom.addView(in,new LinearLayout.LayoutParams(dp(48),dp(48)));zoom.addView(out,new LinearLayout.LayoutParams(dp(48),dp(48)));
    FrameLayout.LayoutParams zoomParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,android.view.Gravity.END|android.view.Gravity.TOP);
    zoomParams.setMargins(0,dp(8),dp(6),0);viewport.addView(zoom,zoomParams);
    TextView attribution=new TextView(this);attribution.setText("© OpenStreetMap contributors");attribution.setTextSize(11);
    attribution.setTextColor(0xff263e3a);attribution.setBackgroundColor(0xeaffffff);attribution.setPadding(dp(5),dp(3),dp(5),dp(3));
    viewport.addView(attribution,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,android.view.Gravity.END|android.view.Gravity.BOTTOM));
    attribution.setOnClickListener(v->{try{startActivity(new Intent(Intent.ACTION_VIEW,android.net.Uri.parse("https://www.openstreetmap.org/copyright")));}catch(Exception ignored){}});
    status=new TextView(this);status.setText(tr(R.string.map_loading));status.setTextSize(12);status.setTextColor(0xff5a716c);base.addView(status);
    // Clearing the failure backoff and redrawing makes every visible tile that failed be requested
    // again at once.
    status.setOnClickListener(v->{map.failures.clear();status.setText(tr(R.string.map_reloading));map.invalidate();});
    coordinates=new TextView(this);coordinates.setTextSize(16); coordinates.setTextColor(0xff162c2a);
    coordinates.setPadding(0,dp(6),0,dp(6)); base.addView(coordinates);showCoordinates();
    TextView fixed=new TextView(this);fixed.setText(tr(R.string.map_fixed_note));fixed.setTextSize(12);base.addView(fixed);
    LinearLayout buttons=new LinearLayout(this); Button cancel=button(tr(R.string.cancel));
    Button use=button(tr(R.string.map_use_location)); use.setTextColor(0xff176a63);
    buttons.addView(cancel,new LinearLayout.LayoutParams(0,dp(50),1));
    buttons.addView(use,new LinearLayout.LayoutParams(0,dp(50),2)); base.addView(buttons);
    // Zoom anchors are in dp, so the view centre is width/density/2; anchoring there keeps the
    // centre fixed.
    setContentView(base); in.setOnClickListener(v->map.zoom(1,map.getWidth()/map.density/2f,map.getHeight()/map.density/2f));
    out.setOnClickListener(v->map.zoom(-1,map.getWidth()/map.density/2f,map.getHeight()/map.density/2f));
    selected.setOnClickListener(v->map.center(selectedLat,selectedLon));
    jump.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(tr(R.string.map_jump_city)).setItems(
      java.util.Arrays.stream(Presets.CITIES).map(city->city.label(this)).toArray(String[]::new),
      (d,i)->{selectedCity=Presets.CITIES[i];selectedLat=selectedCity.lat();selectedLon=selectedCity.lon();
        map.center(selectedLat,selectedLon);showCoordinates();}
    ).setNegativeButton(tr(R.string.cancel),null).show());
    cancel.setOnClickListener(v->finish());
    use.setOnClickListener(v->{Intent result=new Intent().putExtra("lat",selectedLat).putExtra("lon",selectedLon);
      if(selectedCity!=null){result.putExtra("city_iso",selectedCity.iso()).putExtra("city_zone",selectedCity.zone())
        .putExtra("city_name",selectedCity.toString());}
      setResult(RESULT_OK,result);finish();});
    // The level must be restored before center(), because center() projects lat/lon at the current
    // level.
    if(saved!=null){map.level=saved.getInt("zoom",14);
      map.center(saved.getDouble("center_lat",selectedLat),saved.getDouble("center_lon",selectedLon));}
  }

  /**
   * Locale.ROOT keeps a '.' decimal separator whatever the device language.
   */
  private void showCoordinates(){coordinates.setText(String.format(Locale.ROOT,tr(R.string.map_coordinates),selectedLat,selectedLon)+
    (selectedCity==null?"":"\n"+selectedCity.label(this)));}
  @Override protected void onSaveInstanceState(Bundle out){
    super.onSaveInstanceState(out);out.putDouble("lat",selectedLat);out.putDouble("lon",selectedLon);
    if(selectedCity!=null)out.putString("selected_city",selectedCity.toString());
    out.putInt("zoom",map.level);
    // The centre is saved as lat/lon, not cx/cy, because cx/cy only mean something together with
    // the level.
    out.putDouble("center_lat",WebMercator.lat(map.cy,map.level));
    out.putDouble("center_lon",WebMercator.lon(map.cx,map.level));}
  @Override protected void onDestroy(){if(map!=null)map.close();super.onDestroy();}

  private Button button(String text){Button value=new Button(this);value.setText(text);value.setAllCaps(false);
    value.setTextSize(14);value.setMinHeight(dp(48));return value;}
  private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

  private final class MapView extends View {
    final android.graphics.Paint paint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG|android.graphics.Paint.FILTER_BITMAP_FLAG);
    /**
     * The cache limit is 24 MiB counted in bitmap bytes, not in entries.
     */
    final LruCache<String,Bitmap> images=new LruCache<>(24*1024*1024){protected int sizeOf(String k,Bitmap v){return v.getAllocationByteCount();}};
    final java.util.Set<String> pending=ConcurrentHashMap.newKeySet();
    // tile key -> time until which a failed tile is not requested again
    final Map<String,Long> failures=new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on each draw and read by workers to drop queued tiles that have scrolled
     * off screen.
     */
    volatile java.util.Set<String> visible=java.util.Set.of();
    /**
     * Two workers with at most 32 queued jobs; anything beyond is rejected and handled in
     * request().
     */
    final ThreadPoolExecutor network=new ThreadPoolExecutor(2,2,0,TimeUnit.SECONDS,new ArrayBlockingQueue<>(32));
    final MapTileStore store=new MapTileStore(MapActivity.this); final String template;
    /**
     * cx/cy are the view centre in the dp space of WebMercator.x/y at the current level.
     */
    final float density=getResources().getDisplayMetrics().density; double cx,cy; int level=14,loaded=0; boolean closed;
    float accumulated=1; final GestureDetector gestures; final ScaleGestureDetector scales;
    MapView(){super(MapActivity.this); template=Config.load(MapActivity.this).text("map_tile_url","https://tile.openstreetmap.org/{z}/{x}/{y}.png");
      setContentDescription(tr(R.string.map_accessibility));center(selectedLat,selectedLon);
      gestures=new GestureDetector(MapActivity.this,new GestureDetector.SimpleOnGestureListener(){
        public boolean onDown(MotionEvent event){return true;}
        public boolean onScroll(MotionEvent first,MotionEvent second,float dx,float dy){
          // Panning is ignored during a pinch; x wraps around the world, y is clamped to [0,
          // size].
          if(scales.isInProgress())return true;cx=WebMercator.wrap(cx+dx/density,WebMercator.size(level));
          cy=Math.max(0,Math.min(WebMercator.size(level),cy+dy/density));invalidate();return true;}
        public boolean onSingleTapConfirmed(MotionEvent event){
          // The tap's offset from the view centre, in dp, is added to the centre to find the
          // tapped point.
          selectedLat=WebMercator.lat(cy+(event.getY()-getHeight()/2f)/density,level);
          selectedLon=WebMercator.lon(cx+(event.getX()-getWidth()/2f)/density,level);
          showCoordinates();invalidate();performClick();return true;}
        public boolean onDoubleTap(MotionEvent event){zoom(1,event.getX()/density,event.getY()/density);return true;}});
      scales=new ScaleGestureDetector(MapActivity.this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        public boolean onScaleBegin(ScaleGestureDetector detector){accumulated=1;return true;}
        // Scale factors are multiplied until they cross a threshold, e.g. 1.2 × 1.2 = 1.44 > 1.4
        // zooms in one level; then the product starts again at 1.
        public boolean onScale(ScaleGestureDetector detector){accumulated*=detector.getScaleFactor();
          if(accumulated>1.4)zoom(1,detector.getFocusX()/density,detector.getFocusY()/density);
          else if(accumulated<.7)zoom(-1,detector.getFocusX()/density,detector.getFocusY()/density);
          else return true;accumulated=1;return true;}});}
    void center(double lat,double lon){cx=WebMercator.x(lon,level);cy=WebMercator.y(lat,level);invalidate();}
    /**
     * The point under the anchor stays put. Level 14→15, cx=1000, ax=100: the anchored point 1100
     * becomes 2200, so cx=2200-100=2100.
     */
    void zoom(int delta,float anchorX,float anchorY){int next=Math.max(2,Math.min(18,level+delta));
      if(next==level)return;double ax=anchorX-getWidth()/density/2,ay=anchorY-getHeight()/density/2,scale=Math.scalb(1,next-level);
      cx=(cx+ax)*scale-ax;cy=(cy+ay)*scale-ay;level=next;cx=WebMercator.wrap(cx,WebMercator.size(level));
      cy=Math.max(0,Math.min(WebMercator.size(level),cy));invalidate();}
    @Override public boolean performClick(){super.performClick();return true;}
    /**
     * Both detectors see every event, and returning true keeps the rest of the gesture coming to
     * this view.
     */
    @Override public boolean onTouchEvent(MotionEvent event){scales.onTouchEvent(event);gestures.onTouchEvent(event);return true;}
    /**
     * Drawing in dp units makes each 256-unit tile 256 dp on screen.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(density,density);
      float width=getWidth()/density,height=getHeight()/density;canvas.drawColor(0xffe8eeeb);
      double left=cx-width/2,top=cy-height/2;int count=1<<level;java.util.Set<String> next=new HashSet<>();
      // Rows outside 0..count-1 are skipped because there is no vertical wrap; columns wrap with
      // floorMod (x=-1, count=16 → tile 15) but are drawn at their unwrapped position.
      for(int y=(int)Math.floor(top/256);y<=(int)Math.floor((top+height)/256);y++)
        for(int x=(int)Math.floor(left/256);x<=(int)Math.floor((left+width)/256);x++)
        if(y<0||y>=count)continue;else{int tileX=Math.floorMod(x,count);String key=level+"/"+tileX+"/"+y;next.add(key);
          Bitmap bitmap=images.get(key);float drawX=(float)(x*256-left),drawY=(float)(y*256-top);
          if(bitmap!=null)canvas.drawBitmap(bitmap,null,new RectF(drawX,drawY,drawX+256,drawY+256),paint);
          else{paint.setColor(0xffd8e1dd);paint.setStrokeWidth(1);canvas.drawLine(drawX,drawY,drawX+256,drawY,paint);
            canvas.drawLine(drawX,drawY,drawX,drawY+256,paint);}}
      // visible is set before requesting so workers check against the tiles of this frame.
      visible=next;for(String key:next)if(images.get(key)==null)request(key);
      float pinX=(float)(width/2+WebMercator.near(WebMercator.x(selectedLon,level)-cx,level)),
        pinY=(float)(height/2+WebMercator.y(selectedLat,level)-cy);
      paint.setColor(0xffca3f44);canvas.drawCircle(pinX,pinY-12,10,paint);Path tip=new Path();
      tip.moveTo(pinX-8,pinY-9);tip.lineTo(pinX,pinY);tip.lineTo(pinX+8,pinY-9);tip.close();canvas.drawPath(tip,paint);
      paint.setColor(0xffffffff);canvas.drawCircle(pinX,pinY-12,3,paint);canvas.restore();}
    /**
     * Nothing is requested after close, while a failed tile is in backoff, or if the same key is
     * already pending.
     */
    void request(String key){if(closed||failures.getOrDefault(key,0L)>System.currentTimeMillis()||!pending.add(key))return;
      // Re-checked on the worker, since the tile may have left the screen while it was queued.
      try{network.execute(()->{try{if(closed||!visible.contains(key))return;String[]parts=key.split("/");
        String url=template.replace("{z}",parts[0]).replace("{x}",parts[1]).replace("{y}",parts[2]);
        Bitmap bitmap=store.load(url);if(!closed){images.put(key,bitmap);
        // The failure message is only shown while no tile has loaded yet.
        post(()->{if(closed)return;loaded++;status.setText(tr(R.string.map_loaded_prefix)+level);invalidate();});}
      }catch(Exception error){failures.put(key,System.currentTimeMillis()+30_000);
        post(()->{if(!closed&&loaded==0)status.setText(tr(R.string.map_failed));});}finally{pending.remove(key);}});
      }catch(RejectedExecutionException ignored){pending.remove(key);}}
    /**
     * shutdownNow interrupts running loads; the closed flag stops their callbacks from touching
     * the views.
     */
    void close(){closed=true;network.shutdownNow();images.evictAll();}
  }
}
