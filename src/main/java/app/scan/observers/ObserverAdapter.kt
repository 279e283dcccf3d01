package app.scan.observers

import app.model.LiveDataFunctionObserver

/** The screen's LiveData observers: the function observer of app.model under the name the screen uses. */
typealias ObserverAdapter = LiveDataFunctionObserver
