package app.presenter.ui;

import app.extensions.ExtensionsKt;
import app.config.Settings;

public final class FetchTask implements Runnable {

    public final ActivityViewController task;

    /**
     * Keeps the controller so run() can read its view model and app bar later.
     */
    public FetchTask(ActivityViewController activityViewController) {

        task = activityViewController;

    }

    /**
     * Reads Settings.counter at run time, so the latest stored value is applied.
     */
    @Override
    public final void run() {

        // Applies the stored top margin to the app bar when enabled
        if(task.viewModel.isMarginEnabled())
            ExtensionsKt.setMarginTop(task.getAppBar(), Settings.counter);

    }
}
