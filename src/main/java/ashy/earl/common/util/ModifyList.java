/*
 * Holds a list that rejects nulls and equal duplicates, whose iterators walk a snapshot taken when
 * iteration starts. Callers can therefore add or remove items while looping: items removed
 * meanwhile are still visited and items added are not. Each iterator copies into an array,
 * borrowing the cached mTraverTmpArray when it is large enough, and gives its cleared array back
 * to that cache once iteration ends.
 */
package ashy.earl.common.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 可修改列表
 * 可在遍历过程中删除、新增元素的列表（新增元素不会在遍历列表中出现）
 * @hide
 */
public class ModifyList<T> implements Iterable<T> {

    private ArrayList<T> mList;
    /**
     * Spare snapshot array. An iterator takes it and sets the field to null, so two live iterators
     * never share one array.
     */
    private Object[] mTraverTmpArray;

    public ModifyList() {
        mList = new ArrayList<T>();
    }

    public boolean add(T item) {
        // Duplicates are judged by equals, so adding an equal item a second time returns false.
        if (item == null || mList.contains(item)) {
            return false;
        }
        mList.add(item);
        return true;
    }

    public boolean remove(T item) {
        if (item == null) {
            return false;
        }
        int index = mList.indexOf(item);
        if (index < 0) {
            return false;
        }
        mList.remove(index);
        return true;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public int size() {
        return mList.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new InnerIterator(this);
    }

    public void finishIterator() {
    }

    private final class InnerIterator implements Iterator<T> {

        private final ModifyList<T> mHost;
        private final int mTraverSize;
        private final Object[] mTraverArray;
        private int mIndex;

        // 标记是否正在遍历
        private boolean mInTraver = true;

        InnerIterator(ModifyList<T> host) {
            mHost = host;
            // The size is fixed here. A borrowed array may be longer, in which case
            // ArrayList.toArray sets the slot after the last element to null.
            mTraverSize = host.size();

            if (host.mTraverTmpArray != null
                    && host.mTraverTmpArray.length >= mTraverSize) {
                mTraverArray = host.mTraverTmpArray;
                host.mTraverTmpArray = null;
            } else {
                mTraverArray = new Object[mTraverSize];
            }

            // 复制遍历快照
            host.mList.toArray(mTraverArray);
        }

        private void finish() {
            // Ensures the array is cleared and handed back only once, whether iteration ended
            // through hasNext or next.
            if (!mInTraver) {
                return;
            }
            // 停止遍历
            mIndex = 0;
            mInTraver = false;

            for (int i = 0; i < mTraverSize; i++) {
                mTraverArray[i] = null;
            }

            // The array is cached only when the cache is empty; otherwise it is left to the
            // garbage collector.
            if (mHost.mTraverTmpArray == null) {
                mHost.mTraverTmpArray = mTraverArray;
            }
        }

        @Override
        public boolean hasNext() {
            if (!mInTraver || mIndex >= mTraverSize) {
                finish();
                return false;
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            T value = (T) mTraverArray[mIndex++];

            // Finishing as soon as the last element is taken returns the array even if the caller
            // never calls hasNext again.
            if (mIndex >= mTraverSize) {
                finish();
            }
            return value;
        }
    }
}
