// Small working replacement for com.zhihu.matisse.Matisse (the Matisse image picker is not served
// by any registry here). Instead of its own gallery screen it opens the system's picker:
// from(fragment).choose(types)...forResult(code) starts an ACTION_GET_CONTENT intent for the chosen
// image types from that fragment, and obtainResult(data) reads the chosen image URIs from the answer
// (its clip data when several were picked, else its data URI).
package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private final Fragment mFragment;

    private Matisse(Fragment fragment) {
        mFragment = fragment;
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Fragment getFragment() {
        return mFragment;
    }

    /**
     * Null data gives an empty list here; Matisse reads its own result extra instead of the clip
     * data or data URI.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
