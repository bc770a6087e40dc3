package org.test.flashtest.serviceback;

import android.content.Context;

/**
 * Held by UnZipService beside its workers; the service asks nothing of it.
 */
public class ServiceHelper {

    public ServiceHelper(UnZipService service, Context context) {
    }
}
