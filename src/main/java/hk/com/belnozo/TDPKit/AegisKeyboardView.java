/*
 * Inflates a text-entry panel once and, on each openKeyboard call, attaches it to the activity's
 * relative layout and passes the typed text to the GL view through ForwardKeyboardText.
 * openKeyboard sets up the edit text (single or multi-line, password masking, IME action), the
 * optional R1 image button (from a cached file or a download) and the done button, then shows the
 * soft keyboard. Each text change forwards the whole text with an empty tag and a false flag. The
 * done button and the single-line editor action forward it with true, and the R1 button forwards
 * it with "R1" and false; all three then close the panel. closeKeyboard uses the edit text that
 * openKeyboard looks up, so openKeyboard must run first.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class AegisKeyboardView implements View.OnClickListener {
	private TDPResidentActivity			mActivity;
	private static final String TAG = "TDPKit_AegisKeyboardView";
	private boolean						bKeyboardShowing;
	
	RelativeLayout						keyboardLayout;
	
	/**
	 * Layout widths read once from the freshly inflated layout; openKeyboard collapses a button by
	 * setting its width to 0 and later restores it from these, and they stay 0 if the button is
	 * absent.
	 */
	int nR1ImageBtnOriWidth = 0;
	int nDoneButtonOriWidth = 0;
	
	/**
	 * Built during an open and removed and cleared by closeKeyboard, so the null check in
	 * openKeyboard stops a second watcher being added when openKeyboard runs again while the panel
	 * is shown.
	 */
	private TextWatcher mTextWatcher;
	private EditText edittext;
	
	public AegisKeyboardView(TDPResidentActivity activity) {
		mActivity = activity;
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so the same panel can be added and removed again on each open
		// and close.
		keyboardLayout = (RelativeLayout) inflater.inflate(R.layout.tdpkit_keyboard, null);
		
		ImageButton R1ImgButton = keyboardLayout.findViewById(R.id.tdpkit_R1_button);
		if(R1ImgButton!=null)
		{
			LayoutParams layoutParams = R1ImgButton.getLayoutParams();
			// The width may be a pixel count or a negative constant such as WRAP_CONTENT; either
			// way it is stored and written back unchanged.
			nR1ImageBtnOriWidth = layoutParams.width;
		}
		
		Button doneButton = keyboardLayout.findViewById(R.id.tdpkit_done_button);
		if(doneButton!=null)
		{
			LayoutParams layoutParams = doneButton.getLayoutParams();
			nDoneButtonOriWidth = layoutParams.width;
		}
		
		bKeyboardShowing = false;
		edittext = null;
		mTextWatcher = null;
	}

    /**
     * Fetches the R1 image away from the main thread; the constructor clears the button's image so
     * an earlier one is not shown while loading.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageButton bmImage;

        public DownloadImageTask(ImageButton bmImage) {
            this.bmImage = bmImage;
            this.bmImage.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
            // On any failure the result stays null. onPostExecute then sets a null bitmap and
            // leaves the button invisible.
            try (InputStream in = new URL(urldisplay).openStream()) {
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                AegisLog.d("Error", e.getMessage());
                e.printStackTrace();
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            if (result != null)
                bmImage.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onClick(View v) {
		// Finds the clicked view by comparing its ID with views looked up in the activity; the
		// background image also uses this listener but matches neither ID, so its clicks are
		// ignored here.
		Button doneButton;
		
		doneButton = mActivity.findViewById(R.id.tdpkit_done_button);
		if(doneButton!=null && doneButton.getId() == v.getId())
		{
			//forward the edit text
			EditText editText = mActivity.findViewById(R.id.tdpkit_edittext);
			if(editText!=null)
			{
				// Done submits: empty tag with the flag set to true.
				mActivity.getAegisGLView().ForwardKeyboardText(editText.getText().toString(), "", true);
			}
			closeKeyboard();
		}
		else	
		{
			ImageButton R1ImgButton = mActivity.findViewById(R.id.tdpkit_R1_button);
			if(R1ImgButton!=null && R1ImgButton.getId() == v.getId())
			{
				//forward the edit text
				EditText editText = mActivity.findViewById(R.id.tdpkit_edittext);
				if(editText!=null)
				{
					// R1 sends the same text tagged "R1" with the flag false.
					mActivity.getAegisGLView().ForwardKeyboardText(editText.getText().toString(), "R1", false);	
				}
				closeKeyboard();
			}
		}
	}
	
	public void openKeyboard(String hintText, String defaultText, String R1ImageNetPath, String R1ImageCachePath, String enterKeyType, int multiLine, int password){
		// Any positive value means multi-line; zero or a negative value means single line.
		boolean bMultiLine = multiLine > 0;
		
		if(keyboardLayout != null)
		{
			 // addView throws if the view already has a parent, so detaching first lets
			 // openKeyboard be called again while the panel is shown.
			 ViewGroup parent = (ViewGroup) keyboardLayout.getParent();
			 if(parent!=null)
				 parent.removeView(keyboardLayout);
			mActivity.getRelativeLayout().addView(keyboardLayout);
			
			// Looked up through the activity, which finds it only once the panel is attached,
			// hence addView comes first.
			edittext = mActivity.findViewById(R.id.tdpkit_edittext);
			if(edittext!=null)
			{
				if(bMultiLine == false)
				{
					edittext.setSingleLine(true);
					// The IME action is set only in single-line mode; NO_EXTRACT_UI stops the IME
					// from replacing the screen with its full-screen edit view.
					edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | getImeOption(enterKeyType));
				}
				else
				{
					edittext.setSingleLine(false);
					// Multi-line input grows to at most three lines.
					edittext.setMaxLines(3);
				}
				
				// After a close the watcher is null here, so this default text is not forwarded as
				// a change.
				edittext.setText(defaultText);
				// Only exactly 1 masks the text; any other value shows it plainly.
				if(1==password)
				{
					edittext.setTransformationMethod(new PasswordTransformationMethod());
				}
				else
				{
					edittext.setTransformationMethod(null);
				}
				// Puts the cursor after the last character.
				edittext.setSelection(edittext.getText().length());
				if(mTextWatcher == null)
				{
					mTextWatcher = new TextWatcher()
					{
		
						@Override
						public void afterTextChanged(Editable s) {
							if(edittext!=null)
							{
								mActivity.getAegisGLView().ForwardKeyboardText(edittext.getText().toString(), "", false);
							}							
						}
		
						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}
		
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					};
					edittext.addTextChangedListener(mTextWatcher);
				}
				// Replaced on every open, so it uses the bMultiLine of the latest call.
				edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						AegisLog.d(TAG, "hahaha");
				    	boolean handled = false;
						 // Multi-line with a key event returns false so Enter inserts a newline;
						 // multi-line with a null event (the IME action button) falls to the else
						 // branch, which submits and closes.
						 if(bMultiLine && event != null)
						 {
							if (event.getKeyCode()== KeyEvent.KEYCODE_ENTER)
							{
								handled  = false;
							}
						 }
						 else
						 {
							mActivity.getAegisGLView().ForwardKeyboardText(edittext.getText().toString(), "", true);
							mActivity.closeKeyboard();
							handled = true;
						 }
				        return handled;
				    }
				});
				edittext.requestFocus();
				
				InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(edittext, 0);
			}
			
			ImageButton R1ImgButton = mActivity.findViewById(R.id.tdpkit_R1_button);
			if(R1ImgButton!=null)
			{
				boolean bImgSet= false;
				// Both paths must be non-null; an empty string means not given. The cached file
				// wins, and if decodeFile cannot read it the network path is tried.
				if(R1ImageCachePath.length()>0)
				{
					Bitmap bm = BitmapFactory.decodeFile(R1ImageCachePath);
					if(bm != null)
					{
						R1ImgButton.setImageBitmap(bm);
						R1ImgButton.setVisibility(View.VISIBLE);
						R1ImgButton.setOnClickListener(this);
						bImgSet = true;
					}
				}
				if(bImgSet == false)
				{
					// Only paths starting with "http" are fetched, which covers https too.
					if(R1ImageNetPath.length()>0 && R1ImageNetPath.startsWith("http"))
					{
						new DownloadImageTask(R1ImgButton).execute(R1ImageNetPath);
						// The button stays invisible until the download finishes, and
						// onPostExecute then makes it visible if an image came.
						R1ImgButton.setVisibility(View.INVISIBLE);
						R1ImgButton.setOnClickListener(this);
						bImgSet = true;
					}
				}
				
				AegisLog.d(TAG, "nR1ImageBtnOriWidth :" + nR1ImageBtnOriWidth);
				
				// With no image the width becomes 0 so the button takes no space; otherwise the
				// stored width is put back in case an earlier open collapsed it.
				if(bImgSet == false)
				{
					LayoutParams layoutParams = R1ImgButton.getLayoutParams();
					layoutParams.width = 0;
					R1ImgButton.setLayoutParams(layoutParams);
					R1ImgButton.setVisibility(View.INVISIBLE);
					R1ImgButton.setOnClickListener(null);
				}
				else
				{
					//set the width back
					LayoutParams layoutParams = R1ImgButton.getLayoutParams();
					layoutParams.width = nR1ImageBtnOriWidth;
					R1ImgButton.setLayoutParams(layoutParams);
				}
			}
			
			Button doneButton = mActivity.findViewById(R.id.tdpkit_done_button);
			if(doneButton!=null)
			{
				//show the done button for multi line only
				if(bMultiLine )
				{
					LayoutParams layoutParams = doneButton.getLayoutParams();
					layoutParams.width = nDoneButtonOriWidth;
					doneButton.setLayoutParams(layoutParams);
					doneButton.setVisibility(View.VISIBLE);
				}
				else
				{
					///set the width to zero, and make it invisible
					LayoutParams layoutParams = doneButton.getLayoutParams();
					layoutParams.width = 0;
					doneButton.setLayoutParams(layoutParams);		
					doneButton.setVisibility(View.INVISIBLE);
				}
				// The label follows enterKeyType, for example "send" gives the send string.
				doneButton.setOnClickListener(this);
				doneButton.setText(getEnterKeyLabel(enterKeyType, bMultiLine));
			}
			
			ImageView bgImgView = mActivity.findViewById(R.id.tdpkit_background_image);
			if(bgImgView!=null)
			{
				bgImgView.setOnClickListener(this);
			}

			bKeyboardShowing = true;
		}
	}
	
	public void closeKeyboard(){
		if(keyboardLayout != null)
		{
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);	
			
			//remove the listener
			Button doneButton = mActivity.findViewById(R.id.tdpkit_done_button);
			if(doneButton!=null)
			{
				doneButton.setOnClickListener(null);
			}
								
			mActivity.getRelativeLayout().removeView(keyboardLayout);
			bKeyboardShowing = false;
			// Removing the watcher here means the next openKeyboard builds and attaches a fresh
			// one.
			edittext.removeTextChangedListener(mTextWatcher);
			mTextWatcher = null;
		}
	}
	
	public boolean isKeyboardShowing()
	{
		return bKeyboardShowing;
	}
	
	/**
	 * Exact, case-sensitive match on a non-null type; an unknown type gives the done label for
	 * multi-line and the return label for single line, for example "" with bMultiLine true gives
	 * done.
	 */
	private String getEnterKeyLabel(String enterKeyType, boolean bMultiLine)
	{
		String result = "";
		if(enterKeyType.equals("go"))
		{
			result = mActivity.getResources().getString(R.string.tdpkit_keyboard_go);
		}
		else if(enterKeyType.equals("done"))
		{
			result = mActivity.getResources().getString(R.string.tdpkit_keyboard_done);
		}
		else if(enterKeyType.equals("next"))
		{
			result = mActivity.getResources().getString(R.string.tdpkit_keyboard_next);
		}
		else if(enterKeyType.equals("search"))
		{
			result = mActivity.getResources().getString(R.string.tdpkit_keyboard_search);
		}
		else if(enterKeyType.equals("send"))
		{
			result = mActivity.getResources().getString(R.string.tdpkit_keyboard_send);
		}
		else
		{
			if(bMultiLine)
			{
				result = mActivity.getResources().getString(R.string.tdpkit_keyboard_done);
			}
			else
			{
				result = mActivity.getResources().getString(R.string.tdpkit_keyboard_return);
			}
		}
		return result;
	}
	
	/**
	 * Same keys as getEnterKeyLabel; "done" and any unknown type both give IME_ACTION_DONE.
	 */
	private int getImeOption(String enterKeyType)
	{
		int result = EditorInfo.IME_ACTION_DONE;
		if(enterKeyType.equals("go"))
		{
			result = EditorInfo.IME_ACTION_GO;
		}
		else if(enterKeyType.equals("done"))
		{
			result = EditorInfo.IME_ACTION_DONE;
		}
		else if(enterKeyType.equals("next"))
		{
			result = EditorInfo.IME_ACTION_NEXT;
		}
		else if(enterKeyType.equals("search"))
		{
			result = EditorInfo.IME_ACTION_SEARCH;
		}
		else if(enterKeyType.equals("send"))
		{
			result = EditorInfo.IME_ACTION_SEND;
		}
		else
		{
			result = EditorInfo.IME_ACTION_DONE;
		}
		return result;
	}
}
