/*
 * Gender options for matching; in GenderSelectDialog, ALL appears only as a preference.
 */
package kr.jungrammer.common

enum class Gender { MALE, FEMALE, ALL }
