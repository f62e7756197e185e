package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.AppCompatActivity;

/** The screens that host fragments and loaders. */
public class BaseActivity extends AppCompatActivity {
}
