/*
 * Checks PublishSuccDialog on its own: the chained setters fill its title, content and two button
 * texts, and the two buttons report to the listener without closing the dialog. A dialog given
 * nothing keeps the texts from its layout and ignores clicks.
 */
package com.lansaren.piano.localsongs;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.redgame.piano.gogo.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishSuccDialogTest {

    /**
     * Joins the four texts in a fixed order, each followed by "|", so one comparison covers all of
     * them.
     */
    private static String texts(PublishSuccDialog d) {
        String s = "";
        for (int id : new int[]{R.id.title_text, R.id.content_text, R.id.check_btn, R.id.upload_btn}) {
            s += ((TextView) d.findViewById(id)).getText() + "|";
        }
        return s;
    }

    private static void clickBoth(PublishSuccDialog d) {
        d.findViewById(R.id.check_btn).performClick();
        d.findViewById(R.id.upload_btn).performClick();
    }

    @Test
    public void showsTheGivenTextsAndCallsTheListener() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        // Each setter returns the dialog, so the texts and the listener can be chained before
        // show.
        PublishSuccDialog d = new PublishSuccDialog(a).setTitle("T").setContent("C").setBtnTitle1("B1")
                .setBtnTitle2("B2").setOnClickBtnListener(new PublishSuccDialog.OnClickBtnListener() {
                    public void onFirstBtnClicked() { calls.append("first "); }
                    public void onSecondBtnClicked() { calls.append("second"); }
                });
        d.show();
        assertEquals("T|C|B1|B2|", texts(d));
        clickBoth(d);
        // The first button calls onFirstBtnClicked and the second calls onSecondBtnClicked, in
        // click order.
        assertEquals("first second", calls.toString());
        // The clicks leave the dialog open; only a listener could close it.
        assertTrue(d.isShowing());

        // none given: the layout's own texts, and clicks without a listener do nothing
        PublishSuccDialog plain = new PublishSuccDialog(a);
        plain.show();
        // These texts come from the layout, not from code.
        assertEquals("Published|Your song is online.|Open|Done|", texts(plain));
        clickBoth(plain);
        // Clicking with no listener set neither throws nor closes the dialog.
        assertTrue(plain.isShowing());
    }
}
