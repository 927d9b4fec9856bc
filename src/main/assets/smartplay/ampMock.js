/* The environment that the player is given in place of AMP's: the screen size and the
   player's place on it, which ScIntersectionObserver reports through observeIntersectionCallback.
   Formatted by ScScriptInjector with the screen width and height. */
window.context = {
    rootBounds: {top: 0, left: 0, width: %d, height: %d},
    observers: [],
    observeIntersection: function (callback) {
        window.context.observers.push(callback);
    }
};
window.observeIntersectionCallback = function (entries) {
    entries.forEach(function (entry) {
        entry.rootBounds = window.context.rootBounds;
    });
    window.context.observers.forEach(function (callback) {
        callback(entries);
    });
};
