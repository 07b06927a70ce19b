package com.mitara.calculator;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing; subclasses override the ones they need.
 */
public class AnimatorListenerImpl extends AnimatorListenerAdapter {
}
