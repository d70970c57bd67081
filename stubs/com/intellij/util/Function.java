// Stand-in for the IDE platform: a function from one value to another.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
