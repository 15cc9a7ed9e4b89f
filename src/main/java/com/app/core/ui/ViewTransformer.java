package com.app.core.ui;

import android.graphics.Matrix;
import android.view.View;

/** A parent that draws each direct child through a transform matrix of its own. */
public interface ViewTransformer {
    /** The child's transform in the child's own coordinates, its top-left as origin. */
    Matrix getChildTransformMatrix(View child);
}
