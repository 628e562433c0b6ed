/*
 * Exceptions with fixed messages, one for each way an update request can fail: cancelled, already
 * in progress, type not allowed, none available, or invalid type.
 */
package model

class AppUpdateCancelledException : Exception("The update task was cancelled")

class AppUpdateInProgressException : Exception("An update is already in progress")

class AppUpdateNotAllowedException : Exception("This type of update is not allowed")

class AppUpdateNotAvailableException : Exception("No update is available")

class InvalidUpdateTypeException : Exception("The update type is not valid")
