/*
 * This is the callback for a tapped device-list row, given the row's view, its position and its
 * device.
 */
package com.cydedex.cssapp;

import android.view.View;

import com.cydedex.cssapp.CSDevice.CSDevice;

public interface RecyclerViewClickListener
{
    void RecyclerViewListClicked(View v, int position, CSDevice device);
}
