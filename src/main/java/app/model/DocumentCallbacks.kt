package app.model

/** The screen's view model, handed along with a submission. */
class DocumentCallbacks(document: Document)
