/*
 * Hooks the lifecycle of the host app's activities so that each resumed activity of that package
 * gets a Session, which rescans its window on the main thread about every 1.4 seconds. A scan
 * walks the view tree breadth-first. It hides views that match enabled categories by making them
 * invisible, restores views that stopped matching, picks up the video caption, and records ids,
 * samples and counts into static fields that the JSON accessors read. Translation and download
 * requests go through content provider calls on one worker thread and post their results back to
 * the main thread.
 */
package io.github.evtatia.tiktools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiAdapter {
    /**
     * Every scan, overlay change and provider result runs through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the translate and download provider calls one after another, off the
     * main thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Keyed weakly by activity so a session does not keep a dead activity alive; onDestroy also
     * removes the entry explicitly.
     */
    private static final Map<Activity,Session> SESSIONS = new WeakHashMap<>();

    /**
     * Holds per-category counts from the latest scan only, because each scan clears and refills
     * it.
     */
    private static final Map<String,Integer> MATCHES = new LinkedHashMap<>();
    /**
     * Counts each view only when it is first hidden, per category, capped at 1,000,000.
     */
    private static final Map<String,Integer> TOTAL_MATCHES = new LinkedHashMap<>();
    /**
     * Distinct resource entry names in first-seen order, capped at 180 and never cleared.
     */
    private static final java.util.LinkedHashSet<String> IDS = new java.util.LinkedHashSet<>();
    /**
     * Each scan replaces this with a new array of up to 55 entries.
     */
    private static JSONArray SAMPLES = new JSONArray();
    static JSONObject matches(){return new JSONObject(MATCHES);}
    static JSONObject totalMatches(){return new JSONObject(TOTAL_MATCHES);}
    static JSONArray ids(){return new JSONArray(IDS);}
    /**
     * Returns the live array, but later scans assign a new array instead of changing this one.
     */
    static JSONArray samples(){return SAMPLES;}

    /**
     * The three flags are checked only here as a gate; every other setting is read again on each
     * scan.
     */
    public static void install(Context app, Config config, Runnable report) {
        if (!config.on("ui_enabled") && !config.on("trans") && !config.on("download_restrictions")) return;
        // Runs after onResume and skips activities from other packages; sessions are created once
        // and restarted on each resume.
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook(){protected void afterHookedMethod(MethodHookParam p){
            Activity activity=(Activity)p.thisObject;
            if(!activity.getPackageName().equals(app.getPackageName()))return;
            Session session=SESSIONS.get(activity);
            if(session==null){session=new Session(activity,config,report);SESSIONS.put(activity,session);}
            session.start();
        }});
        // Stops the tick before the activity pauses, so no scan touches a paused window.
        XposedHelpers.findAndHookMethod(Activity.class, "onPause", new XC_MethodHook(){protected void beforeHookedMethod(MethodHookParam p){
            Session session=SESSIONS.get(p.thisObject); if(session!=null)session.stop();
        }});
        XposedHelpers.findAndHookMethod(Activity.class, "onDestroy", new XC_MethodHook(){protected void beforeHookedMethod(MethodHookParam p){
            Session session=SESSIONS.remove(p.thisObject); if(session!=null)session.stop();
        }});
    }

    /**
     * The session is its own Runnable, so each tick is one run() posted to MAIN.
     */
    private static final class Session implements Runnable {
        final Activity activity; final Config config; final Runnable report; final boolean isTrillVersion;
        /**
         * Maps each view this session hid to its visibility before hiding, so it can be restored
         * later.
         */
        boolean running; final WeakHashMap<View,Integer> hidden=new WeakHashMap<>(); TextView tool,translation;
        /**
         * lastTranslated is set after both success and failure, so a failed caption is not retried
         * on every tick; missingCaption counts consecutive scans with no caption.
         */
        String caption="", lastTranslated=""; boolean translating; int ticks, missingCaption;
        Session(Activity activity, Config config, Runnable report){this.activity=activity;this.config=config;this.report=report;
            boolean trillMatch=false;
            // True only for that package at version code 470403; any lookup failure leaves it
            // false.
            try{trillMatch=activity.getPackageName().equals("com.ss.android.ugc.trill")&&activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).getLongVersionCode()==470403;}catch(Exception ignored){}
            this.isTrillVersion=trillMatch;}

        /**
         * Converts dp to pixels, e.g. density 2.75 turns dp(42) into round(115.5) = 116.
         */
        int dp(float v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
        /**
         * Calling stop first keeps repeated resumes from scheduling two ticks; the first scan
         * comes after 700 ms.
         */
        void start(){stop(); running=true; MAIN.postDelayed(this,700);}
        void stop(){running=false; MAIN.removeCallbacks(this);}
        /**
         * An error in scan is logged by class name only and does not end the loop; the tick
         * reposts only while still running.
         */
        public void run(){if(!running||activity.isFinishing()||activity.isDestroyed())return; try{scan();}catch(Throwable t){XposedBridge.log("TikTools UI: "+t.getClass().getSimpleName());} if(running)MAIN.postDelayed(this,1400);}

        /**
         * Returns an empty string for views with no id or when the name lookup throws.
         */
        String id(View v){try{return v.getId()==View.NO_ID?"":v.getResources().getResourceEntryName(v.getId());}catch(Throwable ignored){return "";}}
        /**
         * Checks the view and up to 29 ancestors for the "view_rootview" entry name.
         */
        boolean inFeed(View view){for(int i=0;i<30&&view!=null;i++){if(id(view).equals("view_rootview"))return true;view=view.getParent() instanceof View?(View)view.getParent():null;}return false;}

        /**
         * TextViews give their text directly. On the trill build, the "desc" view gives its text
         * layout through reflection, and in-feed views that report Button or TextView
         * accessibility classes give their accessibility node text.
         */
        String visibleText(View v, String id){ if(v instanceof TextView)return ((TextView)v).getText().toString();
            if(isTrillVersion&&id.equals("desc"))try{Object layout=v.getClass().getMethod("getTextLayout").invoke(v);if(layout instanceof android.text.Layout)return((android.text.Layout)layout).getText().toString();}catch(Throwable ignored){}
            if(isTrillVersion&&inFeed(v)&&("android.widget.Button".contentEquals(v.getAccessibilityClassName())||"android.widget.TextView".contentEquals(v.getAccessibilityClassName()))){try{AccessibilityNodeInfo node=v.createAccessibilityNodeInfo();if(node!=null){CharSequence text=node.getText();node.recycle();return text==null?"":text.toString();}}catch(Throwable ignored){}}
            return "";}
        /**
         * Running out of depth counts as media, so trees deeper than the limit are treated as
         * unsafe to hide.
         */
        boolean containsMedia(View v,int depth){ if(depth<=0)return true; if(v instanceof SurfaceView||v instanceof TextureView||v instanceof android.widget.VideoView)return true; if(!(v instanceof ViewGroup))return false; ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++)if(containsMedia(g.getChildAt(i),depth-1))return true; return false; }
        /**
         * A view may be hidden only if its height is above zero and below 28% of the root, e.g.
         * under 672 px on a 2400 px root, and it holds no media.
         */
        boolean safe(View v,int height){ return v.getHeight()>0&&v.getHeight()<height*.28&&!containsMedia(v,10); }

        void scan(){
            View root=activity.getWindow().getDecorView(); if(!(root instanceof ViewGroup)||!root.isShown())return;
            Set<View> matched=new HashSet<>(); int h=root.getHeight(),w=root.getWidth(); if(h<=0||w<=0)return;
            // Hides the system bars again on every scan; a swipe shows them only briefly.
            if(config.on("ui_enabled")&&config.on("fullscreen")){WindowInsetsController c=activity.getWindow().getInsetsController(); if(c!=null){c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}
            java.util.ArrayDeque<View> queue=new java.util.ArrayDeque<>(); queue.add(root);
            // custom_selectors maps group names to arrays of resource entry names; malformed JSON
            // falls back to no overrides.
            JSONObject overrides; try{overrides=new JSONObject(config.text("custom_selectors","{}"));}catch(Exception ignored){overrides=new JSONObject();}
            // The budget caps one scan at 1200 dequeued views.
            Map<String,Integer> matchCount=new LinkedHashMap<>(); SAMPLES=new JSONArray(); String nowCaption=""; int budget=1200; Rect rect=new Rect();
            // In the loop below, views this session hid are still visited even though they are not
            // shown, with their bounds taken from their screen location. Children are queued only
            // from VISIBLE groups, so views inside a hidden group are not scanned.
            Rect visibleRoot=new Rect(); root.getGlobalVisibleRect(visibleRoot);
            while(!queue.isEmpty()&&budget-->0){ View v=queue.remove(); if("tiktools-overlay".equals(v.getTag())) continue; boolean wasOwned=hidden.containsKey(v); if(!(v.isShown()||wasOwned))continue; if(!v.getGlobalVisibleRect(rect)){ if(!wasOwned) continue; int[] p=new int[2]; v.getLocationOnScreen(p); rect.set(p[0],p[1],p[0]+v.getWidth(),p[1]+v.getHeight()); } if(!Rect.intersects(visibleRoot,rect))continue; if(v.getVisibility()==View.VISIBLE&&v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)queue.add(((ViewGroup)v).getChildAt(i));
                // key is lowercased for the substring checks, while the trill-specific ids compare
                // against the raw id.
                String id=id(v), key=id.toLowerCase(Locale.ROOT);
                if(!id.isEmpty()&&IDS.size()<180)IDS.add(id);
                String desc=v.getContentDescription()==null?"":v.getContentDescription().toString(), text=visibleText(v,id);
                // With h = 2400, top means y below 624 and bottom means y above 1872; right means
                // x beyond 65% of the width.
                int[] loc=new int[2]; v.getLocationOnScreen(loc); boolean top=loc[1]<h*.26, bottom=loc[1]>h*.78, right=loc[0]>w*.65;
                // Samples are taken only for id'd views that are text or image views or that yield
                // text; known navigation labels are copied into "label".
                if(!id.isEmpty() && (v instanceof TextView || v instanceof ImageView || !text.isEmpty()) && SAMPLES.length()<55)try{SAMPLES.put(new JSONObject().put("id",id).put("class",v.getClass().getSimpleName()).put("x",loc[0]).put("y",loc[1]).put("w",v.getWidth()).put("h",v.getHeight()).put("text_length",text.length()).put("clickable",v.isClickable()));if(Set.of("推荐","关注","好友","首页","主页","收件箱","商城","社区","LIVE","For You","Following","Home","Profile").contains(text))SAMPLES.getJSONObject(SAMPLES.length()-1).put("label",text);}catch(Exception ignored){}
                String normalized=(desc+" "+text).toLowerCase(Locale.ROOT).trim();
                boolean description=match(overrides,"purify_desc",id)||key.contains("video_desc")||key.contains("video_caption")||key.equals("desc")||desc.toLowerCase(Locale.ROOT).startsWith("video description");
                // The first description view in breadth-first order with non-blank text of at most
                // 3000 chars becomes the caption.
                if(description&&!text.isBlank()&&text.length()<=3000&&nowCaption.isEmpty())nowCaption=text;

                // The category is the first enabled group, in this fixed order, that matches the
                // view.
                if(config.on("ui_enabled")&&safe(v,h)){ String category=null;
                    for(String group:new String[]{"purify_topbar","purify_channel","purify_tabbar","purify_sidebtn","purify_author","purify_desc","purify_music","purify_logo","purify_location","purify_translate","purify_paywall"})if(config.on(group)){
                        boolean hit=match(overrides,group,id);
                        hit|=switch(group){
                            case "purify_topbar"->top&&(key.contains("top_tab")||Set.of("推荐","关注","好友","社区","商城","for you","following","friends").contains(text.toLowerCase(Locale.ROOT)));
                            case "purify_channel"->top&&(key.contains("channel")||text.equalsIgnoreCase("LIVE"));
                            case "purify_tabbar"->bottom&&(key.contains("bottom_tab")||Set.of("首页","商城","社区","收件箱","主页","home","shop","inbox","profile").contains(text.toLowerCase(Locale.ROOT)));
                            // Side buttons match by icon id or by a short description or text that
                            // starts with one of these words.
                            case "purify_sidebtn"->right&&(key.contains("like_icon")||key.contains("comment_icon")||key.contains("share_icon")||shortSemantic(normalized,"like video","comment","share","点赞","评论","分享","收藏"));
                            // Author names count only below 35% of the window height.
                            case "purify_author"->loc[1]>h*.35&&(key.contains("author_name")||key.contains("nickname")||key.equals("user_name"));
                            case "purify_desc"->description;
                            case "purify_music"->key.contains("music_title")||key.contains("music_name")||key.contains("music_cover");
                            case "purify_logo"->key.contains("watermark")||key.contains("brand_logo");
                            case "purify_location"->key.contains("poi_name")||key.contains("location_tag");
                            case "purify_translate"->key.contains("translate_button")||Set.of("查看翻译","翻译","see translation").contains(text.toLowerCase(Locale.ROOT));
                            case "purify_paywall"->key.contains("promotion_label")||key.contains("paid_content_label")||Set.of("推广","sponsored","paid partnership").contains(text.toLowerCase(Locale.ROOT));
                            default->false;};
                        // Resource ids specific to this trill build
                        if(isTrillVersion)hit|=switch(group){
                            case "purify_topbar"->top&&Set.of("k_g","title_shadow","uwq").contains(id);
                            case "purify_channel"->top&&id.equals("k_d");
                            case "purify_tabbar"->bottom&&Set.of("onh","ong","ond","oni","onj").contains(id);
                            // On this build, side-button ids also need the view to be inside the
                            // feed root.
                            case "purify_sidebtn"->right&&inFeed(v)&&Set.of("g8m","eq2","i9b","iws","user_avatar","z_j").contains(id);
                            case "purify_author"->inFeed(v)&&id.equals("title")&&loc[1]>h*.35;
                            case "purify_music"->inFeed(v)&&Set.of("pog","o7a").contains(id);
                            default->false;};
                        if(hit){category=group;break;}}
                    // The keyword filter is tried only for text views that no purify group
                    // claimed, and still needs ui_enabled and a safe size.
                    if(category==null&&config.on("comment_filter")&&v instanceof TextView&&(key.contains("comment_text")||match(overrides,"comment_filter",id)||(isTrillVersion&&id.equals("f62")))){
                        // Keywords split on newlines, ASCII commas or full-width commas and match
                        // as case-insensitive substrings, e.g. "spam, ad\nx" gives three words.
                        for(String raw:config.text("filter_keywords","").split("[\\n,，]+")){String word=raw.trim();if(!word.isEmpty()&&text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))){category="comment_filter";break;}}
                    }
                    // The original visibility is stored only on first hiding. Later scans set
                    // INVISIBLE again in case the app showed the view.
                    if(category!=null){ if(!hidden.containsKey(v)){hidden.put(v,v.getVisibility());TOTAL_MATCHES.merge(category,1,(a,b)->Math.min(1000000,a+b));} matched.add(v); if(v.getVisibility()!=View.INVISIBLE)v.setVisibility(View.INVISIBLE); matchCount.merge(category,1,Integer::sum);} }
            }
            // Iterates over a copy because entries are removed inside the loop; a view is restored
            // only if still INVISIBLE, so a visibility the app set itself is kept.
            for(var e:new ArrayList<>(hidden.entrySet()))if(!matched.contains(e.getKey())){View v=e.getKey();if(v!=null&&v.getVisibility()==View.INVISIBLE)v.setVisibility(e.getValue());hidden.remove(v);}
            // The caption is cleared only after two scans in a row find none, so one miss is
            // tolerated. Any caption change resets lastTranslated and hides the banner, and the
            // media URL is looked up again from the caption.
            MATCHES.clear(); MATCHES.putAll(matchCount); if(!nowCaption.isEmpty()){missingCaption=0; if(!caption.equals(nowCaption)){caption=nowCaption;lastTranslated="";if(translation!=null)translation.setVisibility(View.GONE);}} else if(++missingCaption>=2){caption="";lastTranslated="";if(translation!=null)translation.setVisibility(View.GONE);} HookEntry.mediaUrl=MediaCatalog.forCaption(caption);
            // Automatic translation runs only for a caption not yet tried and while no request is
            // in flight; the report runs on every 4th scan, about every 5.6 s.
            ensureTools((ViewGroup)root); if(config.on("trans")&&!caption.isEmpty()&&!caption.equals(lastTranslated)&&!translating)translate(caption,false); if(++ticks%4==0)report.run();
        }

        /**
         * Matches only when the combined text is at most 160 chars and starts with one of the
         * words.
         */
        boolean shortSemantic(String text,String...words){return text.length()<=160&&java.util.Arrays.stream(words).anyMatch(text::startsWith);}
        /**
         * Exact id match against the override array for the group; an empty id never matches.
         */
        boolean match(JSONObject map,String group,String id){JSONArray a=map.optJSONArray(group);if(a==null||id.isEmpty())return false;for(int i=0;i<a.length();i++)if(id.equals(a.optString(i)))return true;return false;}

        /**
         * The button is added once to the decor view and tagged so scans skip it; tapping it opens
         * the menu.
         */
        void ensureTools(ViewGroup root){ if(config.on("show_tool_button")&&tool==null){tool=new TextView(activity);tool.setTag("tiktools-overlay");tool.setText("TT");tool.setTextColor(0xffffffff);tool.setTextSize(13);tool.setGravity(Gravity.CENTER);GradientDrawable d=new GradientDrawable();d.setColor(0xc9176a63);d.setCornerRadius(dp(20));tool.setBackground(d);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(42),dp(42),Gravity.START|Gravity.CENTER_VERTICAL);p.leftMargin=dp(6);root.addView(tool,p);tool.setOnClickListener(v->menu());}
            // The translation banner starts GONE and is shown only when a translation arrives.
            if(config.on("trans")&&translation==null){translation=new TextView(activity);translation.setTag("tiktools-overlay");translation.setTextColor(0xffffffff);translation.setTextSize(14);translation.setMaxLines(5);translation.setPadding(dp(12),dp(8),dp(12),dp(8));translation.setBackgroundColor(0xb0000000);translation.setVisibility(View.GONE);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);p.setMargins(dp(18),0,dp(70),dp(110));root.addView(translation,p);}}

        /**
         * Row indices 0 to 4 map to settings, caption translation, typed-text translation,
         * download and the match dump.
         */
        void menu(){String[] rows={"打开 TikTools 设置","翻译当前文案","输入文字翻译","保存当前直链视频","查看本页适配信息"};new AlertDialog.Builder(activity).setTitle("TikTools").setItems(rows,(d,i)->{if(i==0){try{activity.startActivity(new Intent().setClassName("io.github.evtatia.tiktools","io.github.evtatia.tiktools.MainActivity"));}catch(Exception e){toast("无法打开设置");}}if(i==1){if(caption.isEmpty())toast("当前版本尚未识别到视频文案");else translate(caption,true);}if(i==2){EditText input=new EditText(activity);new AlertDialog.Builder(activity).setTitle("本机翻译").setView(input).setNegativeButton("取消",null).setPositiveButton("翻译",(x,y)->translate(input.getText().toString(),true)).show();}if(i==3)download();if(i==4)new AlertDialog.Builder(activity).setTitle("当前页面匹配").setMessage("已匹配："+MATCHES+"\n资源名称："+IDS).setPositiveButton("关闭",null).show();}).show();}

        /**
         * translating is cleared on every reply. A result is dropped if the activity is ending, or
         * if it is an automatic request and the caption changed meanwhile. Modal requests show a
         * dialog and automatic ones fill the banner.
         */
        void translate(String text,boolean modal){if(!config.on("trans")){toast("请先在工具箱开启翻译");return;} if(text.isBlank()||translating)return;translating=true;WORKER.execute(()->{Bundle in=new Bundle();in.putString("text",text);in.putBoolean("download",false);Bundle result=null;try{result=activity.getContentResolver().call(SettingsProvider.URI,"translate",null,in);}catch(Throwable ignored){}Bundle out=result;MAIN.post(()->{translating=false; if(activity.isFinishing()||activity.isDestroyed()||(!modal&&!text.equals(caption)))return; if(out!=null&&out.getBoolean("ok")){lastTranslated=text;String translated=out.getString("text","");if(modal)new AlertDialog.Builder(activity).setTitle("翻译结果").setMessage(translated).setPositiveButton("关闭",null).show();else if(translation!=null){translation.setText(translated);translation.setVisibility(View.VISIBLE);}}else{lastTranslated=text;if(modal)toast("请先在 TikTools 工具页下载对应语言模型");}});});}
        void download(){if(!config.on("download_restrictions")){toast("请先开启下载控制");return;}
            // mediaUrl is set on each scan from the current caption, so an empty value means no
            // media was found for it.
            String url=HookEntry.mediaUrl; if(url.isEmpty()){toast("当前播放器尚未提供可识别的视频直链");return;}
            // Refuses HLS and DASH manifests, whose URLs point at segment lists.
            if(url.contains(".m3u8")||url.contains(".mpd")){toast("分段流请使用 TikTok 自带下载功能");return;}
            // The provider call runs on the worker after confirmation; null, "ok" false and thrown
            // errors each lead to a toast on the main thread.
            new AlertDialog.Builder(activity).setTitle("保存当前视频").setMessage("将从当前播放地址下载到 Movies/TikTools。").setNegativeButton("取消",null).setPositiveButton("下载",(d,w)->WORKER.execute(()->{Bundle in=new Bundle();in.putString("url",url);try{Bundle out=activity.getContentResolver().call(SettingsProvider.URI,"download",null,in);MAIN.post(()->toast(out!=null&&out.getBoolean("ok")?"已加入下载队列":"下载未开始"));}catch(Throwable t){MAIN.post(()->toast("下载服务不可用"));}})).show();
        }
        /**
         * Long toast shown on the session's activity; callers reach it from the main thread.
         */
        void toast(String text){Toast.makeText(activity,text,Toast.LENGTH_LONG).show();}
    }
}
