package com.jetbrains.rdserver.actions

/** The state the client saw when it fired an action, to be checked on the backend before the action runs. */
interface ActionTimestamp {
  val key: ActionTimestampKey<*, *>
  val model: Any?
}

/** Names one kind of timestamp: [TTs] is the backend side, [TModel] the model sent by the client. */
class ActionTimestampKey<TTs : ActionTimestamp, TModel>(val name: String) {
  override fun toString() = name
}

/** The current timestamps an action is checked against. */
class ActionTimestampSet(val timestamps: List<ActionTimestamp>)

sealed class TimestampUpgradeResult {
  class Success<T>(val timestamp: T) : TimestampUpgradeResult()
  class RetryRequest(val reason: String) : TimestampUpgradeResult()
  class Failure(val reason: String) : TimestampUpgradeResult()
}

/** A timestamp that can be checked again against the backend's current state. */
abstract class UpgradableTimestamp<M>(override val key: ActionTimestampKey<*, M>, override val model: M) : ActionTimestamp {
  abstract val data: Any?
  abstract fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult
}
