package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp

/** One caret of an [EditorTimestamp]: its offset and selection need no change to stay valid. */
class CaretTimestamp(model: CaretTimestampModel) : UpgradableTimestamp<CaretTimestampModel>(NAME, model) {
  override val data: CaretTimestampModel get() = model

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult = TimestampUpgradeResult.Success(this)

  companion object {
    val NAME = ActionTimestampKey<CaretTimestamp, CaretTimestampModel>("caret")
  }
}
