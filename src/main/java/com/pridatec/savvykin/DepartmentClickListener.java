/*
 * Forwards each click, with the department fixed at construction and the clicked view, to
 * MainActivity.handleDepartmentClick.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class DepartmentClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final ShoppingDepartment department;

    DepartmentClickListener(MainActivity mainActivity, ShoppingDepartment department) {
        this.mainActivity = mainActivity;
        this.department = department;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.handleDepartmentClick(mainActivity, department, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
