/*
 * Shows a full-width floating panel at the top left over other apps, displaying an uploaded link
 * and an HTML img tag built from it. A long press on either text copies it to the clipboard. The
 * two image buttons hand the current text to MyService.instance.openUrlShare, and the close button
 * calls MyService.instance.closeUpload. The constructor attaches the window and loads a banner ad,
 * and onExit detaches it.
 */
package com.priravan.dogsibawigetmaker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class UploadLayout extends RelativeLayout {

    private Context mContext;
    private View layout;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;

    /**
     * 생성자
     *
     * @param context
     */

    public UploadLayout(Context context, String url) {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.layout_upload, this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The panel is attached and visible as soon as it is constructed.
        windowManager.addView(this.getRootView(), layoutParams);

        //Link caopy share
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final TextView text_url = (TextView) findViewById(R.id.text_url);
        text_url.setText(url);
        // The listener returns false, so the long click is reported as not consumed.
        text_url.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                text_url.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                ClipData data = ClipData.newPlainText("url", text_url.getText());
                clipboardManager.setPrimaryClip(data);
                MyService.instance.ToastMsgS("Copied to clipboard.");
                return false;
            }
        });

        final TextView text_src = (TextView) findViewById(R.id.text_src);
        // Example: the link u becomes <img src="u">.
        text_src.setText("<img src=\"" + url+"\">");
        text_src.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                text_src.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                ClipData data = ClipData.newPlainText("src", text_src.getText());
                clipboardManager.setPrimaryClip(data);
                MyService.instance.ToastMsgS("Copied to clipboard.");
                return false;
            }
        });

        // 종료 버튼
        Button close = (Button) findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyService.instance.closeUpload();
            }
        });

        ImageButton share_url = (ImageButton) findViewById(R.id.imgbtn_linkshare);
        share_url.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The current text of the view is shared, not the constructor argument.
                MyService.instance.openUrlShare(text_url.getText().toString());
            }
        });

        ImageButton share_src = (ImageButton) findViewById(R.id.imgbtn_srcshare);
        share_src.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                MyService.instance.openUrlShare(text_src.getText().toString());
            }
        });

        setAd();
    }
    /**
     * Loads a default ad request into the layout's ad view. It is called last in the constructor,
     * after the window is attached.
     */
    void setAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
    }

    public void onExit()
    {
        // Detaches first and then hides. removeView throws if the panel is no longer attached, so
        // this must run only once.
        windowManager.removeView(this);
        this.setVisibility(View.INVISIBLE);
    }
}
