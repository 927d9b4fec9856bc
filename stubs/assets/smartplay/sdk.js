/* Stand-in for the ad service's player script: not the real player, which is not rebuilt here.
   SmartPlay(0) answers the calls that the SDK makes (setup from SmartPlayInit.js, playAd, pauseAd,
   controller.sizeManager.expandContainer) and raises the player's events as a player would:
   prefetch complete once it is ready, start when the ad plays, end when the ad has played
   AD_MILLIS in all, capped when it has no ad to play. It shows a plain box with the header text
   and opens the ad tag in a new window when the box is clicked.
   The ad server may serve it with its lines joined: no line comments, every statement ends with ';'. */
(function () {
    var AD_MILLIS = 10000;
    var players = {};

    function Player() {
        var player = this;
        var events = {};
        var state = 'new';
        var remaining = AD_MILLIS;
        var playingSince = 0;
        var endTimer = null;
        var box = document.createElement('div');

        function raise(name) {
            if (events[name]) {
                events[name]();
            }
        }

        function end() {
            state = 'ended';
            box.style.display = 'none';
            raise('onEnd');
        }

        player.setup = function (config) {
            events = config;
            var tag = typeof config.ad === 'string' ? config.ad : (config.ad && config.ad.tag) || '';
            if (!tag) {
                state = 'ended';
                raise('onCapped');
                return;
            }
            box.textContent = config.headerText;
            box.style.cssText = 'height: 1px; overflow: hidden; background: #1e3a5f; color: #ffffff;';
            box.onclick = function () {
                window.open(tag);
            };
            document.body.appendChild(box);
            state = 'ready';
            raise('onPrefetchComplete');
            player.playAd();
        };

        player.playAd = function () {
            if (state === 'ready') {
                state = 'playing';
                raise('onStart');
            } else if (state === 'paused') {
                state = 'playing';
            } else {
                return;
            }
            playingSince = Date.now();
            endTimer = setTimeout(end, remaining);
        };

        player.pauseAd = function () {
            if (state === 'playing') {
                clearTimeout(endTimer);
                remaining -= Date.now() - playingSince;
                state = 'paused';
            }
        };

        player.controller = {
            sizeManager: {
                expandContainer: function () {
                    box.style.height = '250px';
                }
            }
        };
    }

    window.SmartPlay = function (index) {
        if (!players[index]) {
            players[index] = new Player();
        }
        return players[index];
    };
})();
