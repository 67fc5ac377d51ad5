// Stand-in for the view of the code-scanner library the SDK keeps here, which is not served: an
// empty frame that a layout can hold; no camera preview is drawn.
package com.example.anypass_sdk.scan_qr.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
