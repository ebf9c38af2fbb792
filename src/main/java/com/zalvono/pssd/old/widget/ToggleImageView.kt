/*
 * An image view that keeps a checked flag and reports it as the Android state_checked drawable
 * state, so a state-list drawable can switch images. Each click runs performClick, then toggle,
 * then setChecked, which stores the flag, refreshes the drawable state and notifies the single
 * listener. The flag is saved across instance state in a Bundle that wraps the superclass state.
 */
package com.zalvono.pssd.old.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView

import com.zalvono.pssd.R

class ToggleImageView : AppCompatImageView, Checkable {
    interface OnCheckedChangeListener {
        fun onCheckedChanged(buttonView: ToggleImageView, isChecked: Boolean)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )

        const val INSTANCE_STATE = "instanceState"
        const val STATE = "state"
    }


    private var onCheckedChangeListener: OnCheckedChangeListener? = null
    /**
     * Re-entry guard: while the listener runs, a nested setChecked still changes the flag and the
     * drawable but does not notify the listener again.
     */
    private var isBroadCasting = false
    private var isChecked = false

    /**
     * This constructor skips initAttr, so no XML attribute is read and the view starts unchecked.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttr(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttr(context, attrs, defStyle)
    }

    private fun initAttr(context: Context, attrs: AttributeSet, defStyle: Int) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ToggleImageView, defStyle, 0)
        // First attribute of the ToggleImageView styleable: initial checked state
        setChecked(ta.getBoolean(0, false))
        ta.recycle()
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    /**
     * Wraps the lambda in an OnCheckedChangeListener and replaces any listener set earlier,
     * because there is only one slot.
     */
    fun setOnCheckedChangeListener(f: (View, Boolean) -> Unit) {
        this.onCheckedChangeListener = object : OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: ToggleImageView, isChecked: Boolean) {
                f(buttonView, isChecked)
            }
        }
    }

    override fun performClick(): Boolean {
        // The flag flips before super.performClick, so click listeners called by the superclass
        // already see the new state.
        toggle()
        return super.performClick()
    }

    override fun isChecked(): Boolean {
        return isChecked
    }

    override fun toggle() {
        setChecked(!isChecked)
    }

    override fun setChecked(checked: Boolean) {
        // Setting the same value does nothing: no drawable refresh and no listener call.
        if (isChecked != checked) {
            isChecked = checked
            refreshDrawableState()
            // Avoid infinite recursions if setChecked() is called from a listener
            onCheckedChangeListener?.let { listener ->
                if (!isBroadCasting) {
                    isBroadCasting = true
                    listener.onCheckedChanged(this, isChecked)
                    isBroadCasting = false
                }
            }
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so mergeDrawableStates has room to append state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putBoolean(STATE, isChecked)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var parcelable = state
        if (parcelable is Bundle) {
            // A missing STATE key reads as false, and the listener fires here if the restored
            // value differs from the current one.
            setChecked(parcelable.getBoolean(STATE))
            // Unwraps the superclass state; a state that is not a Bundle goes to super unchanged.
            parcelable = parcelable.getParcelable(INSTANCE_STATE)
        }
        super.onRestoreInstanceState(parcelable)
    }
}
