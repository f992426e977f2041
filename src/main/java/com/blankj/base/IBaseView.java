/*
 * Contract for a base screen: bindLayout supplies a layout resource id, and the view, data,
 * content, click and business hooks let a host run its setup.
 */
package com.blankj.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IBaseView {
    void initView(@Nullable Bundle savedInstanceState, @Nullable View view);

    void initData(@Nullable Bundle savedInstanceState);

    void setContentView();

    void onDebouncingClick(@NonNull View view);

    void doBusiness();

    int bindLayout();
}
