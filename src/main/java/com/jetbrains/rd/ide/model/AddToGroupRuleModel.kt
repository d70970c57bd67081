package com.jetbrains.rd.ide.model

/** Tells the client to add a delegated action to the group [groupId]. */
data class AddToGroupRuleModel(val groupId: String)
