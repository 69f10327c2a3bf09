/*
 * Pairs a Jupyter message with the kernel channel it travels on.
 */
package com.altatix.jupyter

data class ChannelMessage(
    val channel: KernelChannel,
    val message: JupyterMessage,
)
