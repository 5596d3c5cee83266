package com.ss.common.share

/**
 * A model that can be shared; its BaseShareItem gives the link, the default message and how it
 * looks in the share panel.
 */
interface Shareable
