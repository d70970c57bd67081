package com.jetbrains.rd.actions

/** Marks the enums that grade a guest's access, from the least to the most. */
interface AccessLevelMarker
