// androidEM.js: WvAty answers the page's request for it with this file.
// The page's side of WvAty's bridge: firebaseEvent(eventname, revenue) hands on to AndroidWebView.
window.firebaseEvent = function (eventname, revenue) {
    AndroidWebView.firebaseEvent(eventname, String(revenue));
};
