// Stand-in for MaterialNumberPicker (com.github.stephenvinouze:materialnumberpickercore): a framework
// NumberPicker that takes the library's layout attributes mnpMinValue, mnpMaxValue and mnpValue
// (declared in res/values/libs.xml), with the library's defaults 1, 10, 1; not editable, not wrapped.
package com.github.stephenvinouze.materialnumberpickercore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        this(context, null);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = 1, max = 10, value = 1;
        // Reads only these three; the library's colour and text attributes are ignored.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("mnpMinValue".equals(name)) min = attrs.getAttributeIntValue(i, min);
            else if ("mnpMaxValue".equals(name)) max = attrs.getAttributeIntValue(i, max);
            else if ("mnpValue".equals(name)) value = attrs.getAttributeIntValue(i, value);
        }
        setMinValue(min);
        setMaxValue(max);
        setValue(value);
        setWrapSelectorWheel(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
