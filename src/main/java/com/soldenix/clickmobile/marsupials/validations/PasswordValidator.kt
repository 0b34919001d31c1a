/*
 * Checks a password against four rules: a length of at least MINIMUM_CHARACTERS after trimming, a
 * letter, a digit, and a special character drawn only from characters between space and DEL. Each
 * check compiles its pattern anew on every call, and isValidPassword stops at the first rule that
 * fails.
 */
package com.soldenix.clickmobile.marsupials.validations

import java.util.regex.Pattern

class PasswordValidator {


    fun hasMinCharaters(str: String): Boolean {
        // The trim runs first, so " abc12!x " counts as 7 characters and fails.
        return str.trim().length >= MINIMUM_CHARACTERS
    }

    fun hasDigit(str: String): Boolean {
        // The .* around each pattern lets matches(), which must cover the whole string, act as a
        // search for a single qualifying character.
        return Pattern.compile(EXP_NUMBERS_0_9, Pattern.CASE_INSENSITIVE)
                .matcher(str)
                .matches()
    }

    fun hasSpecialCharacter(str: String): Boolean {
        return Pattern.compile(EXP_SPECIAL_CHARACTER)
                .matcher(str)
                .matches() && hasValidCharacters(str)
    }

    fun hasLetter(str: String): Boolean {
        return Pattern.compile(EXP_LETTERS).matcher(str).matches()
    }

    fun isValidPassword(str: String): Boolean {
        return hasMinCharaters(str) && hasLetter(str) && hasDigit(str) && hasSpecialCharacter(str)
    }

    fun hasValidCharacters(str: String): Boolean {
        for (c in str) {

            //  Only characters from space up to and including DEL are allowed
            if (c !in ' '..'\u007F') return false
        }
        return true
    }

    companion object {
        var MINIMUM_CHARACTERS = 8
            private set
        val EXP_SPECIAL_CHARACTER: String = ".*[~!@#\$%\\^&*()\\-_=+\\|\\[{\\]};:'\",<.>/?].*"
        val EXP_NUMBERS_0_9: String = ".*[0-9].*"
        val EXP_LETTERS: String = ".*[a-zA-Z].*"
    }
}
