/*
 * Robolectric tests cover TextShowActivity as launched through qr.startShowText. The
 * enable_show_text setting chooses between showing the scanned text, which a long press copies,
 * and a placeholder. Empty text closes the screen, and a caller that is not an activity gets a
 * new-task intent. show() writes the settings, launches from a host activity and builds the
 * activity from the intent that launch produced, so each test sees the real launch extras.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.ss.android.qrscan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TextShowActivityTest extends HostTestBase {

    /**
     * The settings go in before the launch so that the activity reads the current flag. disable is
     * 0 so that the feature itself stays available.
     */
    private TextShowActivity show(boolean enableShowText, String text) throws Exception {
        SettingsManager.updateSettings(new SettingsData(new JSONObject().put("tt_scan_code_config",
                new JSONObject().put("disable", 0).put("enable_show_text", enableShowText)), "t"));
        Activity host = hostActivity();
        qr.startShowText(host, text);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(TextShowActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTextAndALongPressCopiesIt() throws Exception {
        TextShowActivity activity = show(true, "scanned words");
        TextView text = activity.findViewById(R.id.tv_text_show);
        assertEquals("scanned words", text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_hint_title).getVisibility());

        // A long press must copy the shown text to the clipboard and confirm it with a toast.
        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("scanned words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchOffShowsThePlaceholder() throws Exception {
        TextShowActivity activity = show(false, "hidden words");
        assertEquals("未扫描到该内容", ((TextView) activity.findViewById(R.id.tv_text_show)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hint_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hint_content).getVisibility());
    }

    @Test
    public void emptyTextWithTheSwitchOnCloses() throws Exception {
        // Each call to show rewrites the settings and launches afresh. Only the empty text
        // finishes at once, while a one-character text stays open.
        assertTrue(show(true, "").isFinishing());
        assertFalse(show(true, "x").isFinishing());
    }

    /**
     * Launched from the Application, which is not an Activity, the intent must carry
     * FLAG_ACTIVITY_NEW_TASK and hold the text under text_show_key.
     */
    @Test
    public void fromANonActivityContextItStartsANewTask() {
        qr.startShowText(RuntimeEnvironment.getApplication(), "words");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("words", intent.getStringExtra("text_show_key"));
    }
}
