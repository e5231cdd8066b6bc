/*
 * Drives the text-entry overlay through TDPResidentActivity.openKeyboard and closeKeyboard, idling
 * Robolectric's main looper where the activity posts its work. Each test checks how the settings
 * lay out the done and R1 buttons, submits one way, and compares the engine calls recorded in
 * NativeEngine.calls; after a submit or close, the overlay's views are no longer found.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The text-entry overlay, opened and closed through the activity as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class AegisKeyboardViewTest extends ActivityTestBase {

	private EditText editText() {
		return activity.findViewById(R.id.tdpkit_edittext);
	}

	private Button doneButton() {
		return activity.findViewById(R.id.tdpkit_done_button);
	}

	private ImageButton r1Button() {
		return activity.findViewById(R.id.tdpkit_R1_button);
	}

	private void open(String hint, String text, String netPath, String cachePath, String enterKey, int multiLine, int password) {
		activity.openKeyboard(hint, text, netPath, cachePath, enterKey, multiLine, password);
		// openKeyboard posts to the UI thread, so the looper is idled to build the overlay before
		// the views are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's activity answers getCurrentFocus from its own field, not from the window
		shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
	}

	@Test
	public void aSingleLineEntryForwardsTypingAndSubmitsByImeAction() {
		start(null);
		open("hint", "", "", "", "send", 0, 0);
		assertEquals(EditorInfo.IME_ACTION_SEND, editText().getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// A single-line entry gives the done button zero width and hides it, leaving submission to
		// the IME action.
		assertEquals(0, doneButton().getLayoutParams().width);
		assertEquals(View.INVISIBLE, doneButton().getVisibility());
		assertEquals(0, r1Button().getLayoutParams().width);
		assertTrue(editText().getTransformationMethod() == null);

		editText().setText("hello");
		editText().onEditorAction(EditorInfo.IME_ACTION_SEND);
		drainGL();
		// The calls are recorded as "native name text viewId hasNext"; the double space is an
		// empty viewId, and the typed text arrives twice, first with hasNext "no", then "yes".
		assertEquals(Arrays.asList("native nativeKeyboardSendText hello  no", "native nativeKeyboardSendText hello  yes"),
				NativeEngine.calls);
		assertNull(editText());
	}

	@Test
	public void aMultiLineEntryShowsTheDoneButtonWhichSubmits() {
		start(null);
		// "unknown" is not a recognised enter key type, and the button shows "Done"; multiLine 1
		// shows the button, and password 1 masks the text.
		open("", "first", "", "", "unknown", 1, 1);
		assertTrue(editText().getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(View.VISIBLE, doneButton().getVisibility());
		assertTrue(doneButton().getLayoutParams().width > 0);
		assertEquals("Done", doneButton().getText().toString());

		doneButton().performClick();
		drainGL();
		assertEquals(Collections.singletonList("native nativeKeyboardSendText first  yes"), NativeEngine.calls);
		assertNull(doneButton());
	}

	@Test
	public void anR1ImageFromTheCacheShowsTheButtonWhichSubmitsAsR1() throws Exception {
		start(null);
		// With an empty net path, the R1 image is loaded from the cached PNG, and enter key type
		// "go" labels the button "Go".
		open("", "abc", "", png(), "go", 0, 0);
		assertEquals(View.VISIBLE, r1Button().getVisibility());
		assertTrue(r1Button().getLayoutParams().width > 0);
		assertEquals("Go", doneButton().getText().toString());

		r1Button().performClick();
		drainGL();
		// The R1 button sends the text with viewId "R1" and hasNext "no".
		assertEquals(Collections.singletonList("native nativeKeyboardSendText abc R1 no"), NativeEngine.calls);
		assertNull(r1Button());
	}

	@Test
	public void theEngineClosesTheEntryFromTheGLThread() {
		start(null);
		open("", "typed", "", "", "done", 0, 0);
		EditText entry = editText();
		final Throwable[] thrown = new Throwable[1];
		// closeKeyboard is run on the GL thread, as the engine calls it; any exception is captured
		// so the test thread can assert on it.
		activity.getAegisGLView().queueEvent(new Runnable() {
			public void run() {
				try {
					activity.closeKeyboard();
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		settle();
		// settle drains the GL queue after idling the UI looper, so the close that the GL thread
		// posts is run only by this second idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(thrown[0]);
		assertNull(editText());
		// Text typed into the detached entry after closing must not reach the engine.
		entry.setText("after");
		drainGL();
		assertTrue(NativeEngine.calls.isEmpty());
	}
}
