/*
 * Receives an MraidView's loaded, shown and close events, each with the view that raised it.
 */
package com.ralrero.iab.mraid;

import androidx.annotation.NonNull;

public interface MraidViewListener {
    void onLoaded(@NonNull MraidView view);

    void onShown(@NonNull MraidView view);

    void onClose(@NonNull MraidView view);
}
