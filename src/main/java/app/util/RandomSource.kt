package app.util

/** Seeds for the scenes' own random sequences: the seeds every actor draws from. */
typealias RandomSource = util.SeedSource
