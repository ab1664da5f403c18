package com.zenrinex.android.media;

public final class R {
}
