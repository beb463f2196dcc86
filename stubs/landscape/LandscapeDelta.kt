// Stand-in for the landscape host application: the delta of the landscape's context, under the
// name the sway reads it by.
package landscape

typealias LandscapeDelta = context.LandscapeContextDelta
