// Stand-in for com.theartofdev.edmodo.cropper.CropImageView of Android Image Cropper (not served).
// It is not the real library: only the Guidelines enum that the app passes to CropImage.activity().setGuidelines().
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /**
     * In the real library the guidelines are lines drawn over the crop window; they never change the cropped image.
     */
    public enum Guidelines {
        ON
    }
}
