// Stand-in for the IDE platform: a computation that gives a value.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
