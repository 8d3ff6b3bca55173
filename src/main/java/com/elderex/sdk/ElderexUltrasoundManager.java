package com.elderex.sdk;

import android.content.Context;

/**
 * Manager of ultrasound areas; the SDK has none yet (ElderexSDK.getUltrasoundManager returns null).
 */
public abstract class ElderexUltrasoundManager extends ElderexAreaManager {

    public ElderexUltrasoundManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }
}
