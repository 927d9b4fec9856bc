/* Starts the player with the ad of the view and hands its events to the app through androidAppProxy.
   Formatted by ScScriptInjector with the ad (a quoted URL or a variants object), header text and skip offset. */
SmartPlay(0).setup({
    ad: %s,
    headerText: '%s',
    skipOffset: %d,
    onPrefetchComplete: function () {
        androidAppProxy.onPrefetchCompleteCallback();
    },
    onStart: function () {
        androidAppProxy.onStartCallback();
    },
    onEnd: function () {
        androidAppProxy.onEndCallback();
    },
    onCapped: function () {
        androidAppProxy.onCappedCallback();
    }
});
