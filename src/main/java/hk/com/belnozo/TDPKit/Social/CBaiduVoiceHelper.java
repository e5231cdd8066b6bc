/*
 * Connects native code, identified by nativePtr, to an Android SpeechRecognizer backed by the
 * Baidu VoiceRecognitionService. Native code calls execAction with a string map whose "action"
 * entry selects SET-PROPERTY, START, STOP or GET-STATE, and it gets back a map holding a "result"
 * string. Recognizer callbacks update the shared session state (bStarted, currentLanguage and
 * lastKnownLanguage). They report state changes, recognized phrases and voice levels to three
 * native methods through the GL view's queueEvent. Properties can only be set while no session
 * runs, and bindParams reads them at the next start.
 */
package hk.com.belnozo.TDPKit.Social;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.speech.VoiceRecognitionService;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.BlockingOnUIRunnable;
import hk.com.belnozo.TDPKit.BlockingOnUIRunnableListener;
import hk.com.belnozo.TDPKit.R;
import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CBaiduVoiceHelper implements RecognitionListener {

	
    /**
     * The one event type onEvent acts on, which it treats as a failure; every other event type is
     * ignored.
     */
    private static final int EVENT_ERROR = 11;    
    private SpeechRecognizer speechRecognizer;
    
    /**
     * Opaque handle that is stored once and passed back as the first argument of every native
     * callback.
     */
    private long nativePtr;
    
    
    /**
     * Set true only when the recognizer was created and its listener registered; start, stop and
     * setProperty return "error" while it is false.
     */
    private boolean bInited;
    /**
     * True from a successful start until stop, a final result, onError or an EVENT_ERROR event; it
     * blocks setProperty and gates the level meter.
     */
    private boolean bStarted;
    /**
     * The option flags below are switched by setProperty with "yes" or "no" and read by bindParams
     * at the next start, onRmsChanged, onPartialResults, print and dump.
     */
    private boolean bEnableStartPlayTone;
    private boolean bEnableStopPlayTone;
    private boolean bEnableVoiceLevelMeter;
    private boolean bEnablePartialResult;    
    private boolean bEnableVerbose;
    /**
     * Empty whenever no session runs, and every stop path clears it; lastKnownLanguage keeps the
     * previous value so getState can still report it.
     */
    private String currentLanguage;
    private String lastKnownLanguage;
    private String levelMeter;
    
    private TDPResidentActivity mActivity = null;
    private static final String TAG = "TDPKit_CBaiduVoiceHelper";
    
    /**
     * Carries the string returned by execActionInternal out of the runnable and back to
     * execAction.
     */
    private String strExecResult;
    
    private long 	speechEndTime = -1;

    
	/**
	 * If creation throws, speechRecognizer stays null and bInited stays false, so every later
	 * START, STOP or SET-PROPERTY answers "error".
	 */
	public CBaiduVoiceHelper(long _nativePtr, TDPResidentActivity _activity) {
		nativePtr = _nativePtr;
		mActivity = _activity;
		
		AegisLog.d(TAG, "CBaiduVoiceHelper created : nativePtr ::" + nativePtr +"activity :"+_activity);
		
		bInited = false;
		bStarted = false;
		bEnableStartPlayTone = false;
		bEnableStopPlayTone = false;
		bEnableVoiceLevelMeter = false;
		bEnablePartialResult = false;
		currentLanguage = "";
		lastKnownLanguage = "";
		levelMeter = "";
		
		// create speech recognizer
		
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				try{
					speechRecognizer = SpeechRecognizer.createSpeechRecognizer(
						mActivity, 
						new ComponentName(mActivity, VoiceRecognitionService.class));
						// Registers this object so the RecognitionListener callbacks below receive
						// this recognizer's events.
						speechRecognizer.setRecognitionListener(CBaiduVoiceHelper.this);
					bInited = true;
				}catch(Exception e){
					e.printStackTrace();
					speechRecognizer = null;
				}
			}
		});
		// The constructor returns only after startOnUiAndWait returns, so bInited is read by later
		// actions and not before.
		actionRunnable.startOnUiAndWait();
	}
	
	
	
	
	/**
	 * The map returned always holds "result", which defaults to "error". For example,
	 * {"action":"START","language":"English"} on an idle, initialised helper gives
	 * {"result":"success"}, while a missing activity leaves "error".
	 */
	public Map<String, String>  execAction(final Map<String, String> params) {
		final Map<String, String> resultParams = new HashMap<String, String>();		
		resultParams.put("result", "error");
		

		if(mActivity != null) {
			// strExecResult is reset before each call so a stale value from an earlier action is
			// never reported.
			strExecResult = "";
			if(mActivity != null) {
				BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
					@Override
					public void onRunOnUIThread() {
						strExecResult  = execActionInternal(params);	
					}
				});
				actionRunnable.startOnUiAndWait();
			}
			// The default "error" is kept if the runnable wrote nothing.
			if(!strExecResult.isEmpty()) {
				resultParams.put("result", strExecResult);
			}			
		}	
		return resultParams;
		
	}
 
	/**
	 * Matching is exact and case-sensitive, so "start" or a missing "action" gives "error".
	 */
	private String execActionInternal(final Map<String, String> params) {
		dump(params);
		String   action = params.get("action");		
		return  (action == null) ? "error" :
				(action.equals("SET-PROPERTY")) ? setProperty(params) :
				(action.equals("START")) ? start(params) :
				(action.equals("STOP")) ? stop(params) :
				(action.equals("GET-STATE")) ? getState(params) :
				"error";
	}
	
	/**
	 * Checks run in this order: not initialised gives "error", a running session gives
	 * "errSRRunning", a missing key gives "errKey", and a missing value gives "errValue" even for
	 * an unknown key. A known key with a value other than "yes" or "no" gives "errValue", for
	 * example enableVerbose=YES. An unknown key with a value gives "errKey".
	 */
	private String  setProperty(final Map<String, String> params ) {
		AegisLog.d(TAG,"-->CBaiduVoiceHelper::setProperty");
		String result = null;
		// The do/while(false) block lets each check break out with result already set, so there is
		// a single return.
		do {
			if(!bInited) {
				result = "error";
				break;
			}
			if(bStarted) {
				result = "errSRRunning";
				break;
			}
			String 	key = params.get("key");
			String 	value = params.get("value");
			
			
			if(key == null) {
				result = "errKey";
				break;
			}
			
			if(value == null) {
				result = "errValue";
				break;
			}
			
			boolean bFound = false;
			if(key.equals("enableStartPlayTone")) {
				bFound = true;
				if(value.equals("yes")) {
					bEnableStartPlayTone = true;
				}else if(value.equals("no")) {
					bEnableStartPlayTone = false;
				}else {
					result = "errValue";
					break;
				}				
			}else if(key.equals("enableStopPlayTone")) {
				bFound = true;
				if(value.equals("yes")) {
					bEnableStopPlayTone = true;
				}else if(value.equals("no")) {
					bEnableStopPlayTone = false;
				}else {
					result = "errValue";
					break;
				}				
			}else if(key.equals("enableVoiceLevelMeter")) {
				bFound = true;
				if(value.equals("yes")) {
					bEnableVoiceLevelMeter  = true;
				}else if(value.equals("no")) {
					bEnableVoiceLevelMeter = false;
				}else {
					result = "errValue";
					break;
				}				
			}else if(key.equals("enableVerbose")) {
				bFound = true;
				if(value.equals("yes")) {
					bEnableVerbose = true;
				}else if(value.equals("no")) {
					bEnableVerbose = false;
				}else {
					result = "errValue";
					break;
				}				
			}else if(key.equals("enablePartialResult")) {
				bFound = true;
				if(value.equals("yes")) {
					bEnablePartialResult = true;
				}else if(value.equals("no")) {
					bEnablePartialResult = false;
				}else {
					result = "errValue";
					break;
				}								
			}
			// The flag separates an unknown key from a known key that was handled.
			if(bFound) {
				result = "success";
			}else {
				result = "errKey";
			}
		}while(false);
		return result;
	}
	
	/**
	 * Only "Mandarin", "Cantonese" and "English" are accepted. Asking again for the language
	 * already running returns "success" without restarting. Asking for another language cancels
	 * the running session and starts a new one, for example Mandarin to English.
	 */
	private String start(final Map<String, String> params) {
		AegisLog.d(TAG,"-->CBaiduVoiceHelper::start");
		String result = null;
		do {		
			if(!bInited) {
				result = "error";
				break;
			}
			if(speechRecognizer == null) {
				result = "error";
				break;
			}
			
			String 	language = params.get("language");
			if(language == null) {
				result = "errLanguage";
				break;
			}
			if(language.equals("Mandarin") || language.equals("Cantonese") || language.equals("English")) {
				// currentLanguage is empty whenever no session runs, so a match here means a
				// session in this language is already live.
				if(currentLanguage.equals(language)) {
					// already started, success
					result = "success";
					break;
				}else {
					currentLanguage = language;
					// Updated here too, so getState reports this language once the session ends.
					lastKnownLanguage = currentLanguage;
				}
			}else {
				result = "errLanguage";
				break;
			}
		
			// Drops any session in progress before the new one starts, so two sessions never
			// overlap.
			speechRecognizer.cancel();
			final Intent intent = new Intent();
			bindParams(intent);
			speechRecognizer.startListening(intent);
			// The running state and the "start" event are set as soon as startListening returns,
			// without waiting for onReadyForSpeech.
			bStarted = true;
			onSpeechRecognitionStateChanged("start", "normal", currentLanguage);
			result = "success";
		}while(false);
		
		return result;
	}
	
	/**
	 * Returns "error" when no session was started. After stopListening, a late onResults finds
	 * currentLanguage empty, so the forwarders reject its stop event and phrase.
	 */
	private String stop(final Map<String, String>  params) {
		AegisLog.d(TAG,"-->CBaiduVoiceHelper::stop");
		String result = null;
		do {		
			if(!bInited) {
				result = "error";
				break;
			}
			
			if(!bStarted) {
				result = "error";
				break;
			}
			
			if(speechRecognizer != null) {
				speechRecognizer.stopListening();
			}
			bStarted = false;
			onSpeechRecognitionStateChanged("stop", "normal", currentLanguage);
			// The stop event is sent before currentLanguage is cleared, because the forwarder
			// drops events with an empty language.
			lastKnownLanguage = currentLanguage;
			currentLanguage = "";
			result = "success";
		}while(false);
		
		return result;
	}
	
	/**
	 * Gives "start,<language>" while running and "stop,<last language>" otherwise. Before any
	 * start it gives "stop,", and it does not check bInited.
	 */
	private String getState(final Map<String, String> params) {
		AegisLog.d(TAG,"--> getState");
		String result = null;
		if(bStarted) {
			result = "start," +currentLanguage;
		}else {
			result = "stop," + lastKnownLanguage;
		}
		return result; 
	}
	
	
    /**
     * Fills the Intent extras that startListening hands to the recognizer. The tone resources are
     * added only when their flag is on, and the fixed "sample", "vad" and "prop" extras are always
     * passed as the strings shown.
     */
    public void bindParams(Intent intent) {


        if (bEnableStartPlayTone) {
            intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
        }
        if (bEnableStopPlayTone) {
            intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
            intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
            intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
            intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
        }
        intent.putExtra("sample", "16000");

        // When called from start, currentLanguage is one of the three accepted names, so exactly
        // one language extra is set. With an empty currentLanguage, no language extra is added.
        if(currentLanguage.equals("Mandarin")) {        	
        	intent.putExtra("language", "cmn-Hans-CN");
        }else if(currentLanguage.equals("Cantonese")) {
        	intent.putExtra("language", "yue-Hans-CN");
        }else if(currentLanguage.equals("English")) {
        	intent.putExtra("language", "en-GB");
        }        
    	intent.putExtra("vad", "input");                
    	intent.putExtra("prop", "20000");        
    }	
	
	
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    	
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    	// The level is converted to a log scale before it is sent. For example rmsdB 100 gives
    	// 10*log10(100) = 20. Values at or below zero have no logarithm and are not sent.
    	if(bStarted && bEnableVoiceLevelMeter && rmsdB > 0) {
        	double levelDB = 10*Math.log10(rmsdB);
    		onSpeechRecognitionVoiceLevelChanged(String.valueOf(levelDB));    		
    	}
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Maps Android recognizer error codes to the error descriptions sent to native code; codes not
     * listed keep "miscError". A state event is sent only when a session is running.
     */
    @Override
    public void onError(int error) {
    	StringBuilder sb = new StringBuilder();
    	String errorType  = "miscError";
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append("error audio");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sb.append("error client");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("error insufficient permissions");
                errorType = "deniedMicPermissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append("error network");
                errorType = "networkError";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("error network timeout");
                errorType = "networkError";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
            	errorType  = "noFindResultError";
                sb.append("error no match");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            	errorType  = "recognitionError";
                sb.append("error recognizer busy");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sb.append("error server");
                errorType = "networkError";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            	errorType = "noSpeech";
                sb.append("error speech timeout");
                break;
        }
        // The raw code is appended for every case, unlisted ones included, so the log shows values
        // like "error network:" followed by the number.
        sb.append(":" + error);
        print("failure:" + sb.toString());
		// When the session has already ended, for example after stop, no second "stop" event is
		// sent.
		if(bStarted) {
			onSpeechRecognitionStateChanged("stop", errorType, currentLanguage);
			lastKnownLanguage = currentLanguage;
			bStarted = false;
	        currentLanguage = "";			
		}		
    }

    /**
     * Takes the first candidate of the result list as the final phrase. There is no bStarted check
     * here; after an explicit stop, the empty currentLanguage makes both forwards be dropped.
     */
    @Override
    public void onResults(Bundle results) {
    	
    	long	end2finish = System.currentTimeMillis() - speechEndTime;
    	
        final ArrayList<String> nbest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        print("success:" + Arrays.toString(nbest.toArray(new String[nbest.size()])));

        // Valid JSON is logged pretty-printed with an indent of 4, and anything else is logged raw
        // with a warning. Both go through print, so they appear only when verbose.
        String json_res = results.getString("origin_result");
        try {
            print("origin_result=\n" + new JSONObject(json_res).toString(4));
        } catch (Exception e) {
            print("origin_result=[warning: bad json]\n" + json_res);

        }
        
        String strEnd2Finish = "";
        // The wait is appended only when under 60000 ms, for example "(waited 850ms)"; larger
        // differences add nothing.
        if (end2finish < 60*1000) {
            strEnd2Finish = "(waited " + end2finish + "ms)";
        }
        
        AegisLog.d(TAG, "onResults:" + nbest.get(0)+ strEnd2Finish);
        // "stop" is queued before the final phrase, and both use currentLanguage before it is
        // cleared below.
        onSpeechRecognitionStateChanged("stop", "normal", currentLanguage);
        onSpeechRecognized("final", nbest.get(0), currentLanguage);
        bStarted = false;
        lastKnownLanguage = currentLanguage;
        currentLanguage = "";
    }

    /**
     * Partial results reach native code only when enabled, and an empty candidate list is ignored.
     * Session state is not changed.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
    	if(bEnablePartialResult) {
            final ArrayList<String> nbest = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (nbest.size() > 0) {
                print("~onPartialResults:" + Arrays.toString(nbest.toArray(new String[0])));
                AegisLog.d(TAG, "onPartialResults:" + nbest.get(0));
                onSpeechRecognized("partial", nbest.get(0), currentLanguage);
            }
    	}    	
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        switch (eventType) {
            case EVENT_ERROR:
                // Appending "" turns a missing reason into the text "null" instead of a null
                // string.
                String reason = params.get("reason") + "";
                print("EVENT_ERROR, " + reason);
        		// Same ending as onError, but always described as "miscError".
        		if(bStarted) {
        			onSpeechRecognitionStateChanged("stop", "miscError", currentLanguage);
        			lastKnownLanguage = currentLanguage;
        			bStarted = false;
        	        currentLanguage = "";
        		}                    
                
                break;
        }
    }

    /**
     * Verbose-only logging; dump below uses the same flag to log every action map entry.
     */
    private void print(String message) {
    	if(bEnableVerbose)
    		AegisLog.d(TAG, message);
    }

    private void dump(final Map<String, String>  params) {
    	if(bEnableVerbose) {
	    	Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while(iter.hasNext())  {
				final Map.Entry<String, String>  entry = iter.next();
				String key		= entry.getKey();
				String value 	= entry.getValue();
				AegisLog.d(TAG,"---> key-value : " + key + "==>" + value);
			}
    	}
    }
    
    
    
    /**
     * Returns true only when the event was queued. Null or empty arguments, or a missing activity
     * or GL view, drop it silently. The final variables are captured by the Runnable, which calls
     * the native method with nativePtr.
     */
    private boolean onSpeechRecognitionStateChanged(final  String state, final String desc, final String language) {
    	AegisLog.d(TAG, "onSpeechRecognitionStateChanged called :"+"state-> " + state + " desc -> " +  desc + " language -> " + language);
    	boolean result = false;
    	
    	do {
    		if(state == null || state.isEmpty())
    			break;
    		if(desc == null || desc.isEmpty())
    			break;
    		if(language == null || language.isEmpty())
    			break;
    		if(mActivity == null)
    			break;
    		if(mActivity.getAegisGLView() == null)
    			break;
    		
    		mActivity.getAegisGLView().queueEvent(new Runnable(){
    			@Override
    			public void run() {
    				onSpeechRecognitionStateChanged(nativePtr, state, desc, language);
    			}
    		});
    		result = true;
    	} while(false);
    	
    	return result;
    }    
    
    /**
     * An empty phrase is not forwarded, so a blank recognition result never reaches native code.
     */
    private boolean onSpeechRecognized(final String state, final String phrase, final String language) {
    	AegisLog.d(TAG, "onSpeechRecognized called :"+"state-> " + state + " phrase -> " +  phrase + " language -> " + language);
    	boolean result = false;
    	
    	do {
    		if(state == null || state.isEmpty())
    			break;
    		if(phrase == null || phrase.isEmpty())
    			break;
    		if(language == null || language.isEmpty())
    			break;
    		if(mActivity == null)
    			break;
    		if(mActivity.getAegisGLView() == null)
    			break;
    		
    		mActivity.getAegisGLView().queueEvent(new Runnable(){
    			@Override
    			public void run() {
    				onSpeechRecognized(nativePtr, state, phrase, language);
    			}
    		});
    		result = true;
    	} while(false);
    	
    	return result;
    }    
    
    /**
     * level is the log-scaled text built in onRmsChanged, for example "20.0".
     */
    private boolean onSpeechRecognitionVoiceLevelChanged(final String level) {
    	AegisLog.d(TAG, "onSpeechRecognitionVoiceLevelChanged called :"+"level-> " + level);    	
    	boolean result = false;
    	
    	do {
    		if(level == null || level.isEmpty())
    			break;
    		if(mActivity == null)
    			break;
    		if(mActivity.getAegisGLView() == null)
    			break;
    		
    		mActivity.getAegisGLView().queueEvent(new Runnable(){
    			@Override
    			public void run() {
    				onSpeechRecognitionVoiceLevelChanged(nativePtr, level);
    			}
    		});
    		result = true;
    	} while(false);
    	
    	return result;
    }        
    
    
    /**
     * Native implementations are bound through JNI by name and signature; the leading long
     * argument separates them from the private Java forwarders with the same names.
     */
    private native void onSpeechRecognitionStateChanged(long nptr, final  String state, final String desc, final String language);
    private native void onSpeechRecognitionVoiceLevelChanged(long nptr, final String level);
    private native void onSpeechRecognized(long nptr,final String state,final String phrase, final String language);
        
}
