// Keeps the current page's bridge token and gives page scripts one object, window.WelrolinApp,
// through which they reach the app's WelrolinBridge. The app replaces __TOKEN__ with the token,
// quoted as a JavaScript string, before it injects this script.
(function () {
  var token = __TOKEN__;
  // 75,000 bytes make exactly 100,000 base64 characters, the most the app takes in one chunk.
  var CHUNK_BYTES = 75000;
  function base64(bytes, from, to) {
    var text = '';
    for (var i = from; i < to; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }
  window.WelrolinApp = {
    // Streams the bytes (a Uint8Array) as name; true only when the app accepted the whole file.
    saveDocx: function (name, bytes) {
      var id = WelrolinBridge.start(token, name, bytes.length);
      if (!id) return false;
      for (var i = 0; i < bytes.length; i += CHUNK_BYTES) {
        if (!WelrolinBridge.append(token, id, base64(bytes, i, Math.min(i + CHUNK_BYTES, bytes.length)))) break;
      }
      // finish is called even after a refused chunk, so the app drops the partial upload.
      return WelrolinBridge.finish(token, id) === true;
    },
    print: function (html) { return WelrolinBridge.print(token, html) === true; },
    printCurrent: function () { return WelrolinBridge.printCurrent(token) === true; }
  };
})();
