/*
 * Lists the four message channels that ConnectionInfo maps to ports.
 */
package com.altatix.jupyter

enum class KernelChannel {
    SHELL,
    CONTROL,
    IOPUB,
    STDIN,
}
