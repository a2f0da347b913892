// Stand-in for the hooked app's feed screen (the real hooked app is not on this machine): a video surface with
// top tabs, a right column of side buttons, author, caption and comment, and bottom tabs over it.
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FeedActivity extends Activity {
    public TextView author, like, caption, comment, shop;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xff202020);
        root.addView(new SurfaceView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout top = row(root, Gravity.TOP | Gravity.CENTER_HORIZONTAL, LinearLayout.HORIZONTAL);
        label(top, "Following", null); label(top, "For You", null);
        LinearLayout side = row(root, Gravity.END | Gravity.CENTER_VERTICAL, LinearLayout.VERTICAL);
        like = label(side, "♥ 12K", "Like video"); label(side, "340", "Comment"); label(side, "21", "Share");
        LinearLayout info = row(root, Gravity.BOTTOM | Gravity.START, LinearLayout.VERTICAL);
        ((FrameLayout.LayoutParams) info.getLayoutParams()).setMargins(0, 0, dp(80), dp(64));
        author = label(info, "@creator", null); author.setId(android.R.id.text1);
        caption = label(info, "Вечерняя прогулка у залива", "Video description");
        comment = label(info, "First! spam spam", null); comment.setId(android.R.id.text2);
        LinearLayout bottom = row(root, Gravity.BOTTOM, LinearLayout.HORIZONTAL); bottom.setBackgroundColor(0xff000000);
        label(bottom, "Home", null); shop = label(bottom, "Shop", null); label(bottom, "Inbox", null); label(bottom, "Profile", null);
        setContentView(root);
    }

    private LinearLayout row(FrameLayout root, int gravity, int orientation) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(orientation);
        root.addView(row, new FrameLayout.LayoutParams(gravity == Gravity.BOTTOM ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, gravity)); return row;
    }
    private TextView label(LinearLayout parent, String text, String description) {
        TextView view = new TextView(this); view.setText(text); view.setContentDescription(description);
        view.setTextColor(0xffffffff); view.setPadding(dp(10), dp(8), dp(10), dp(8)); parent.addView(view); return view;
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
