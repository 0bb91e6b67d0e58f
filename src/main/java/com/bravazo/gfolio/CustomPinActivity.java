package com.bravazo.gfolio;

/**
 * The PIN screen the app lock shows (LockManager&lt;CustomPinActivity&gt;): the app's own PIN pad,
 * with its logo, TV focus and no "forgot PIN".
 */
public class CustomPinActivity extends SnapAppLockActivity
{
}
