// Stand-in for com.smarteist:autoimageslider (not served): only the members this app calls.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
