/*
 * Exception that holds a text value and passes nothing to the Exception superclass.
 */
package ru.obrotec.tsd

class UserProblem(val text: String) : Exception()
