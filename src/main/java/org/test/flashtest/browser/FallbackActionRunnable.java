/*
 * Runs on an executor thread and saves the pair through a newly created FavoriteRepository,
 * passing secondPath as the first argument and firstPath as the second.
 */
package org.test.flashtest.browser;

import org.test.flashtest.ImageViewerApp;

import vg.FavoriteRepository;

class FallbackActionRunnable implements Runnable {

    private final ActionResultCallback action;

    FallbackActionRunnable(ActionResultCallback action) {
        this.action = action;
    }

    @Override
    public void run() {
        FavoriteRepository favRepo = new FavoriteRepository(ImageViewerApp.appContext);
        favRepo.save(action.secondPath, action.firstPath);
    }
}
