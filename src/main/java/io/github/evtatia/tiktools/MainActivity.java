package io.github.evtatia.tiktools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

// The settings and tools screen: the flags every hook reads, the location, the translation tool and the last match report.
public final class MainActivity extends Activity {
  static final String[] FLAGS={"ui_enabled","fullscreen","purify_topbar","purify_channel","purify_tabbar","purify_sidebtn","purify_author",
    "purify_desc","purify_music","purify_logo","purify_location","purify_translate","purify_paywall","comment_filter","trans",
    "download_restrictions","show_tool_button"};
  private Config config; private LinearLayout base; private TextView location,result;

  private String tr(int id){return getString(id);}

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); config=Config.load(this);
    base=new LinearLayout(this); base.setOrientation(LinearLayout.VERTICAL); base.setBackgroundColor(0xfff3f6f5);
    ScrollView scroll=new ScrollView(this); scroll.addView(base);
    scroll.setOnApplyWindowInsetsListener((v,window)->{
      Insets insets=window.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(dp(12),insets.top+dp(8),dp(12),insets.bottom+dp(8));return window;
    });
    TextView title=text(tr(R.string.settings_title)); title.setTextSize(25);
    String[] labels=getResources().getStringArray(R.array.flag_labels);
    for(int i=0;i<FLAGS.length;i++){String key=FLAGS[i];Switch flag=new Switch(this);flag.setText(labels[i]);flag.setTextColor(0xff162c2a);
      flag.setMinHeight(dp(44));flag.setChecked(config.on(key));flag.setOnCheckedChangeListener((b,on)->config.put(key,on).save(this));base.addView(flag);}
    EditText keywords=field(R.string.filter_keywords,"filter_keywords",""),selectors=field(R.string.custom_selectors,"custom_selectors","{}"),
      tiles=field(R.string.map_tile_url,"map_tile_url","https://tile.openstreetmap.org/{z}/{x}/{y}.png");
    button(tr(R.string.save)).setOnClickListener(v->config.put("filter_keywords",keywords.getText().toString())
      .put("custom_selectors",selectors.getText().toString()).put("map_tile_url",tiles.getText().toString()).save(this));
    text(tr(R.string.location_title)).setTextSize(18); location=text(""); showLocation();
    button(tr(R.string.map_picker)).setOnClickListener(v->startActivityForResult(new Intent(this,MapActivity.class),1));
    text(tr(R.string.translate_title)).setTextSize(18); EditText input=new EditText(this); base.addView(input); result=text("");
    button(tr(R.string.translate)).setOnClickListener(v->{String value=input.getText().toString();new Thread(()->{String shown;
      Bundle in=new Bundle();in.putString("text",value);in.putBoolean("download",true);
      try{Bundle out=getContentResolver().call(SettingsProvider.URI,"translate",null,in);
        shown=out!=null&&out.getBoolean("ok")?out.getString("text",""):tr(R.string.translate_failed);}
      catch(Exception error){shown=UiText.error(this,error);}
      String done=shown;runOnUiThread(()->result.setText(done));}).start();});
    text(tr(R.string.report_title)).setTextSize(18); text(SettingsProvider.read(this,SettingsProvider.REPORT,tr(R.string.report_none))).setTextSize(12);
    setContentView(scroll);
  }

  private void showLocation(){location.setText(UiText.label(this,config.text("label",UiText.COORDINATES))+"\n"+
    String.format(Locale.ROOT,tr(R.string.map_coordinates),config.number("lat",14.5995),config.number("lon",120.9842)));}

  // The map's selection; a plain point has no city, which removes the stored one.
  @Override protected void onActivityResult(int request,int code,Intent data){
    super.onActivityResult(request,code,data); if(code!=RESULT_OK||data==null)return;
    String city=data.getStringExtra("city_name");
    config.put("lat",data.getDoubleExtra("lat",0)).put("lon",data.getDoubleExtra("lon",0)).put("city_iso",data.getStringExtra("city_iso"))
      .put("city_zone",data.getStringExtra("city_zone")).put("label",city==null?UiText.MAP_POINT:city).save(this);
    showLocation();
  }

  private TextView text(String value){TextView view=new TextView(this);view.setText(value);view.setTextColor(0xff162c2a);
    view.setPadding(0,dp(6),0,dp(6));base.addView(view);return view;}
  private EditText field(int label,String key,String fallback){text(tr(label)).setTextSize(12);EditText view=new EditText(this);
    view.setText(config.text(key,fallback));view.setTextSize(14);base.addView(view);return view;}
  private Button button(String value){Button view=new Button(this);view.setText(value);view.setAllCaps(false);
    view.setTextSize(14);view.setMinHeight(dp(48));base.addView(view);return view;}
  private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
