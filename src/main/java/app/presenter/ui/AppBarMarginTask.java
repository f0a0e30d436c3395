package app.presenter.ui;

import app.extensions.ExtensionsKt;
import app.config.Settings;

/**
 * Posted on the app bar from setupViews, so it runs on the main thread after the current work.
 */
public final class AppBarMarginTask implements Runnable {

    public final ActivityViewController controller;

    /**
     * Keeps the controller so run() can read its view model and app bar later.
     */
    public AppBarMarginTask(ActivityViewController activityViewController) {

        controller = activityViewController;

    }

    /**
     * Reads Settings.statusBarHeight at run time, so the latest stored value is applied.
     */
    @Override
    public final void run() {

        // Applies the stored top margin to the app bar when enabled
        if(controller.viewModel.isMarginEnabled())
            ExtensionsKt.setMarginTop(controller.getAppBar(), Settings.statusBarHeight);

    }
}
