/*
 * Dialog kinds; DialogErr's close button treats err_cam and err_per_cam apart.
 */
package com.example.anypass_sdk.dialog;

public enum TypeDialog {
    err_cam, err_per_cam, err_content, none
}
