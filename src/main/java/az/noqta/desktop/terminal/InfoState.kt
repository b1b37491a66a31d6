/*
 * Declares four status values: OK, OFFLINE, REVOKED and ERROR, with no extra data.
 */
package az.noqta.desktop.terminal

enum class InfoState { OK, OFFLINE, REVOKED, ERROR }
