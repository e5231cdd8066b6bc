package hk.com.belnozo.TDPKit;

// Interface for Blocking On UI Runnable
public interface BlockingOnUIRunnableListener {
    // Run code on UI thread    
    void onRunOnUIThread();
}
