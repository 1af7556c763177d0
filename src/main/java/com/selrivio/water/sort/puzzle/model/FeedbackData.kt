/*
 * Carries one feedback message together with the sender's email.
 */
package com.selrivio.water.sort.puzzle.model

class FeedbackData(val email: String, val feedback: String)
