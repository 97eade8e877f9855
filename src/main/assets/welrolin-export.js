// The export panel for a paper page. It reads the paper as the page shows it and exports it: Word
// is built here in the page (each question block drawn by html2canvas into a .docx), PDF goes
// through the app's print preview, and the page itself can be printed. It reaches the app only
// through window.WelrolinApp from app-bridge.js, which the app injects before this script.
(function () {
  // The question blocks of a paper, in page order.
  var BLOCK_SELECTOR = '.question';
  // A4 with 2.54 cm margins leaves 9,026 twips of text width; one twip is 635 EMU.
  var TEXT_WIDTH_EMU = 9026 * 635;

  var old = document.getElementById('welrolin-export-panel');
  if (old) old.remove();
  var panel = document.createElement('div');
  panel.id = 'welrolin-export-panel';
  panel.style.cssText = 'position:fixed;top:10px;right:10px;z-index:2147483647;background:#fff;color:#162b53;'
      + 'border:1px solid #2364dc;border-radius:8px;padding:8px;font:14px sans-serif;box-shadow:0 2px 10px rgba(0,0,0,.3)';
  var status = document.createElement('div');
  function button(text, action) {
    var button = document.createElement('button');
    button.textContent = text; button.style.margin = '4px'; button.onclick = action;
    panel.appendChild(button);
  }
  function say(text) { status.textContent = text; }
  button('导出 Word', function () { exportWord().catch(function (e) { say('导出失败：' + e.message); }); });
  button('导出 PDF', exportPdf);
  button('打印当前页', printPage);
  button('关闭', function () { panel.remove(); });
  panel.appendChild(status);
  document.body.appendChild(panel);

  function paper() {
    var h1 = document.querySelector('h1');
    var blocks = Array.prototype.slice.call(document.querySelectorAll(BLOCK_SELECTOR));
    if (!blocks.length) say('未找到试卷内容');
    return { title: (h1 && h1.textContent.trim()) || document.title, blocks: blocks };
  }
  function escape(text) { return text.replace(/[<>&"]/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }

  async function exportWord() {
    var p = paper();
    if (!p.blocks.length) return;
    var images = [];
    for (var i = 0; i < p.blocks.length; i++) {
      say('正在生成 ' + (i + 1) + '/' + p.blocks.length);
      var canvas = await html2canvas(p.blocks[i], { backgroundColor: '#ffffff', useCORS: true });
      var binary = atob(canvas.toDataURL('image/png').split(',')[1]), png = new Uint8Array(binary.length);
      for (var j = 0; j < binary.length; j++) png[j] = binary.charCodeAt(j);
      images.push({ png: png, width: canvas.width, height: canvas.height });
    }
    say(WelrolinApp.saveDocx(p.title + '.docx', docx(p.title, images)) ? '请选择保存位置' : 'App 拒绝了保存');
  }

  function docx(title, images) {
    var W = 'http://schemas.openxmlformats.org/', R = W + 'officeDocument/2006/relationships';
    var body = '<w:p><w:r><w:rPr><w:b/><w:sz w:val="32"/></w:rPr><w:t>' + escape(title) + '</w:t></w:r></w:p>';
    var rels = '', files = [];
    images.forEach(function (image, i) {
      var n = i + 1, cx = TEXT_WIDTH_EMU, cy = Math.round(cx * image.height / image.width);
      var extent = 'cx="' + cx + '" cy="' + cy + '"';
      body += '<w:p><w:r><w:drawing><wp:inline><wp:extent ' + extent + '/><wp:docPr id="' + n + '" name="q' + n + '"/>'
          + '<a:graphic><a:graphicData uri="' + W + 'drawingml/2006/picture"><pic:pic><pic:nvPicPr><pic:cNvPr id="' + n
          + '" name="q' + n + '.png"/><pic:cNvPicPr/></pic:nvPicPr><pic:blipFill><a:blip r:embed="rId' + n + '"/>'
          + '<a:stretch><a:fillRect/></a:stretch></pic:blipFill><pic:spPr><a:xfrm><a:off x="0" y="0"/><a:ext ' + extent
          + '/></a:xfrm><a:prstGeom prst="rect"><a:avLst/></a:prstGeom></pic:spPr></pic:pic></a:graphicData></a:graphic>'
          + '</wp:inline></w:drawing></w:r></w:p>';
      rels += '<Relationship Id="rId' + n + '" Type="' + R + '/image" Target="media/q' + n + '.png"/>';
      files.push({ name: 'word/media/q' + n + '.png', data: image.png });
    });
    var head = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n';
    var relsOpen = head + '<Relationships xmlns="' + W + 'package/2006/relationships">';
    return zip([
      { name: '[Content_Types].xml', data: head + '<Types xmlns="' + W + 'package/2006/content-types">'
          + '<Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>'
          + '<Default Extension="xml" ContentType="application/xml"/><Default Extension="png" ContentType="image/png"/>'
          + '<Override PartName="/word/document.xml" ContentType="application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"/></Types>' },
      { name: '_rels/.rels', data: relsOpen + '<Relationship Id="rId1" Type="' + R + '/officeDocument" Target="word/document.xml"/></Relationships>' },
      { name: 'word/document.xml', data: head + '<w:document xmlns:w="' + W + 'wordprocessingml/2006/main" xmlns:r="' + R
          + '" xmlns:wp="' + W + 'drawingml/2006/wordprocessingDrawing" xmlns:a="' + W + 'drawingml/2006/main" xmlns:pic="'
          + W + 'drawingml/2006/picture"><w:body>' + body + '<w:sectPr><w:pgSz w:w="11906" w:h="16838"/><w:pgMar w:top="1440"'
          + ' w:right="1440" w:bottom="1440" w:left="1440" w:header="720" w:footer="720" w:gutter="0"/></w:sectPr></w:body></w:document>' },
      { name: 'word/_rels/document.xml.rels', data: relsOpen + rels + '</Relationships>' }
    ].concat(files));
  }

  var CRC_TABLE = [];
  for (var n = 0; n < 256; n++) {
    var c = n;
    for (var k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
    CRC_TABLE[n] = c;
  }
  function crc32(bytes) {
    var crc = -1;
    for (var i = 0; i < bytes.length; i++) crc = CRC_TABLE[(crc ^ bytes[i]) & 255] ^ (crc >>> 8);
    return (crc ^ -1) >>> 0;
  }
  // Little-endian fields, each [value, byte count].
  function le(fields) {
    var out = [];
    fields.forEach(function (f) { for (var i = 0; i < f[1]; i++) out.push((f[0] >>> (8 * i)) & 255); });
    return out;
  }
  // A stored (uncompressed) zip; names are UTF-8 (flag 0x800), every date 1980-01-01.
  function zip(files) {
    var parts = [], central = [], offset = 0, utf8 = new TextEncoder();
    files.forEach(function (f) {
      var name = utf8.encode(f.name), data = typeof f.data === 'string' ? utf8.encode(f.data) : f.data;
      var shared = [[20, 2], [0x800, 2], [0, 2], [0, 2], [33, 2], [crc32(data), 4], [data.length, 4], [data.length, 4], [name.length, 2], [0, 2]];
      parts.push(le([[0x04034b50, 4]].concat(shared)), name, data);
      central.push(le([[0x02014b50, 4], [20, 2]].concat(shared, [[0, 2], [0, 2], [0, 2], [0, 4], [offset, 4]])), name);
      offset += 30 + name.length + data.length;
    });
    var size = central.reduce(function (sum, part) { return sum + part.length; }, 0);
    parts = parts.concat(central, [le([[0x06054b50, 4], [0, 4], [files.length, 2], [files.length, 2], [size, 4], [offset, 4], [0, 2]])]);
    var out = new Uint8Array(offset + size + 22), at = 0;
    parts.forEach(function (part) { out.set(part, at); at += part.length; });
    return out;
  }

  function exportPdf() {
    var p = paper();
    if (!p.blocks.length) return;
    var styles = Array.prototype.map.call(document.querySelectorAll('link[rel=stylesheet], style'), function (e) { return e.outerHTML; });
    var html = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>' + escape(p.title) + '</title>' + styles.join('')
        + '<style>@page{size:A4;margin:15mm}body{background:#fff}.welrolin-block{break-inside:avoid;margin-bottom:12px}</style>'
        + '</head><body><h1>' + escape(p.title) + '</h1>'
        + p.blocks.map(function (b) { return '<div class="welrolin-block">' + b.outerHTML + '</div>'; }).join('') + '</body></html>';
    say(WelrolinApp.print(html) ? '已打开打印预览' : 'App 拒绝了打印');
  }

  function printPage() {
    if (!paper().blocks.length) return;
    var style = document.createElement('style');
    style.id = 'welrolin-print-layout';
    // Everything that neither is, holds nor lies inside a question block is hidden, the panel too.
    var s = BLOCK_SELECTOR;
    style.textContent = '@media print{body *:not(:has(' + s + ')):not(' + s + '):not(' + s + ' *){display:none!important}}';
    document.head.appendChild(style);
    window.__WelrolinPrintCleanup = function () { style.remove(); delete window.__WelrolinPrintCleanup; };
    if (WelrolinApp.printCurrent()) say('正在打开系统打印');
    else { window.__WelrolinPrintCleanup(); say('App 拒绝了打印'); }
  }
})();
