/*
 * The method a() returns a list holding two other DataBinderMapperImpl instances, one from the
 * data binding base adapters package and one from com.chad.library.
 */
package com.midevik.transmission.assistant;

import android.util.SparseIntArray;

import androidx.databinding.c_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends c_2 {
  static {
    new SparseIntArray(0);
  }

  @Override
  public List<c_2> a() {
    ArrayList<c_2> result = new ArrayList<c_2>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.chad.library.DataBinderMapperImpl());
    return result;
  }
}
