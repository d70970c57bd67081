package com.jetbrains.rd.ide.model

/** The id of an editor shared with the client, and of the document it shows. */
data class TextControlId(val id: String, val documentId: String = id)

data class TextOffsetModel(val offset: Int)

data class TextRangeModel(val start: Int, val end: Int)

data class CaretSelectionModel(val range: TextRangeModel)

/** A caret as the client saw it when it fired an action. */
data class CaretTimestampModel(val offset: TextOffsetModel, val selection: CaretSelectionModel)

/** An editor and its carets as the client saw them when it fired an action. */
data class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>)
