package com.obsatro.mysports.gui.adapter;

/**
 * One dropdown entry: the value kept (id, e.g. a country code or centimetres) and the text shown.
 */
public class DropdownAdapterData<T> {

    private final T mId;
    private final String mName;

    public DropdownAdapterData(T id, String name) {
        mId = id;
        mName = name;
    }

    public T getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The adapter shows this text.
     */
    @Override
    public String toString() {
        return mName;
    }
}
