/*
 * A two-button dialog whose title, content and button labels are set with chained setters before
 * it is first shown. onCreate applies only the values that are non-null, so any value left unset
 * keeps the layout's own text. Both button clicks are forwarded to an optional OnClickBtnListener.
 * Because the texts are applied only in onCreate, setters called after the first show do not
 * change the visible dialog.
 */
package com.lansaren.piano.localsongs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.redgame.piano.gogo.R;

public class PublishSuccDialog extends Dialog {
    private String mTitle;
    private String mContent;
    private String btnTitle1;
    private String btnTitle2;

    private Button mCheckBtn;
    private Button mUploadBtn;

    public PublishSuccDialog(Context context) {
        // Applies the loadDialog style as the dialog's theme.
        super(context, R.style.loadDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_succ_dialog);
        // Outside taps do not close it, and the buttons do not dismiss it either, so closing is
        // left to the listener or the caller.
        setCanceledOnTouchOutside(false);
        mCheckBtn = (Button) findViewById(R.id.check_btn);
        mCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check lets the dialog be shown without a listener; clicks then do
                // nothing.
                if (mClickBtnListener != null) {
                    mClickBtnListener.onFirstBtnClicked();
                }
            }
        });
        mUploadBtn = (Button) findViewById(R.id.upload_btn);
        mUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickBtnListener != null) {
                    mClickBtnListener.onSecondBtnClicked();
                }
            }
        });

        // A null title leaves the text from the publish_succ_dialog layout in place.
        if (mTitle != null) {
            TextView textView = (TextView) findViewById(R.id.title_text);
            textView.setText(mTitle);
        }
        if (mContent != null) {
            TextView textView = (TextView) findViewById(R.id.content_text);
            textView.setText(mContent);
        }

        if (btnTitle1 != null) {
            // Looks up the same view already held in mCheckBtn and sets its label.
            Button button = (Button) findViewById(R.id.check_btn);
            button.setText(btnTitle1);
        }

        if (btnTitle2 != null) {
            Button button = (Button) findViewById(R.id.upload_btn);
            button.setText(btnTitle2);
        }
    }

    /**
     * The listener is read at click time, so setting it after the dialog is shown still takes
     * effect.
     */
    private OnClickBtnListener mClickBtnListener;
    public PublishSuccDialog setOnClickBtnListener(OnClickBtnListener listener) {
        mClickBtnListener = listener;
        return this;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence). A String argument resolves here and only stores the
     * text for title_text in onCreate; the window title is left alone.
     */
    public PublishSuccDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public PublishSuccDialog setContent(String content) {
        mContent = content;
        return this;
    }

    public PublishSuccDialog setBtnTitle1(String title1) {
        btnTitle1 = title1;
        return this;
    }

    public PublishSuccDialog setBtnTitle2(String title2) {
        btnTitle2 = title2;
        return this;
    }

    /**
     * onFirstBtnClicked is fired by check_btn and onSecondBtnClicked by upload_btn.
     */
    public interface OnClickBtnListener {
        void onFirstBtnClicked();
        void onSecondBtnClicked();
    }
}
