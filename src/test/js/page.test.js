// Loads the calculator page in jsdom with a recording stand-in for the app's CalculatorWebInterface.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const HTML = fs.readFileSync(path.join(__dirname, '../../main/assets/index.html'), 'utf8');
// Method names and argument counts of CalculatorWebInterface; Android matches on both.
const ARITY = { showDrawer: 0, getClipboardContent: 0, updateBrightness: 1, navigateToStatsTutorial: 0, exit_test: 0,
  inputCreated: 0, sendIAmAliveMessage: 0, calcVibrate: 0, createSharedCalc: 2, updateSharedCalc: 7 };

function load(withBridge = true) {
  const calls = [], intervals = [], errors = [];
  const virtualConsole = new VirtualConsole();
  virtualConsole.on('jsdomError', (e) => errors.push(e));
  const dom = new JSDOM(HTML, { runScripts: 'dangerously', virtualConsole, beforeParse(w) {
    w.setInterval = (f, ms) => intervals.push({ f, ms });
    if (!withBridge) return;
    w.CalculatorWebInterface = {};
    for (const [name, n] of Object.entries(ARITY)) {
      w.CalculatorWebInterface[name] = (...a) => {
        if (a.length !== n) throw new Error(`${name} called with ${a.length} args`);
        calls.push([name, ...a]);
      };
    }
  } });
  const w = dom.window, d = w.document;
  const key = (label) => [...d.querySelectorAll('#keys button')].find((b) => b.textContent === label);
  const fn = (id) => d.querySelector(`button[data-id="${id}"]`);
  const named = (name) => calls.filter((c) => c[0] === name);
  const calc = (src) => { d.getElementById('expr').value = src; key('=').click(); return d.getElementById('result').textContent; };
  return { w, d, calls, intervals, errors, key, fn, named, calc, nc: w.nativeCalls };
}

test('nativeCalls has every function the app calls; getVersion returns a string', () => {
  const { nc, errors } = load();
  for (const f of ['startListeningToCalculatorIsAlive', 'getVersion', 'disableButtons', 'setTestMode', 'setSelfLock',
    'exitTestMode', 'setBrightness', 'applyCalculator', 'showSharedCalcPopup', 'updateSharedCalcPopup',
    'closeSharedCalcPopup', 'changeProfileImageToInitials', 'changeProfileSource', 'getClipboardContent']) {
    assert.strictEqual(typeof nc[f], 'function', f);
  }
  assert.strictEqual(typeof nc.getVersion(), 'string');
  assert.deepStrictEqual(errors, []);
});

test('heartbeat starts once and beats well under every 10 s', () => {
  const { nc, intervals, named } = load();
  nc.startListeningToCalculatorIsAlive();
  nc.startListeningToCalculatorIsAlive();
  assert.strictEqual(intervals.length, 1);
  assert.ok(intervals[0].ms <= 5000);
  assert.strictEqual(named('sendIAmAliveMessage').length, 1);
  intervals[0].f();
  assert.strictEqual(named('sendIAmAliveMessage').length, 2);
});

test('expressions evaluate; keys vibrate and each input reaches inputCreated', () => {
  const { d, key, fn, calc, named, errors } = load();
  for (const k of ['2', '+', '3', '×', '4', '=']) key(k).click();
  assert.strictEqual(d.getElementById('result').textContent, '14');
  assert.strictEqual(named('calcVibrate').length, 6);
  assert.strictEqual(named('inputCreated').length, 1);
  fn('sqrt').click(); // appends to "2+3*4"
  assert.strictEqual(d.getElementById('expr').value, '2+3*4sqrt(');
  assert.strictEqual(calc('sqrt(16)+sin(0)-2^3'), '-4');
  assert.strictEqual(calc('mean(1,2,3,6)+5!+ncr(5,2)+root(27,3)'), '136');
  assert.strictEqual(calc('sort(3,1,2)'), '[1, 2, 3]');
  assert.strictEqual(calc('50%+log(100)+2π/π'), '4.5');
  assert.match(calc('derivative(2)'), /cannot be evaluated/);
  assert.match(calc('1<2'), /cannot be evaluated/);
  assert.match(calc('2+'), /incomplete/);
  assert.strictEqual(named('inputCreated').length, 8);
  assert.deepStrictEqual(errors, []);
});

test('disableButtons replaces the disabled set; a disabled id refuses its button and its name', () => {
  const { d, nc, fn, calc } = load();
  nc.disableButtons(['sin', 'no-such-id', '']);
  assert.ok(fn('sin').disabled && !fn('cos').disabled);
  fn('sin').click();
  assert.strictEqual(d.getElementById('expr').value, '');
  assert.match(calc('sin(0)'), /disabled/);
  nc.disableButtons(['factorial', 'scientific-calc']);
  assert.ok(!fn('sin').disabled);
  assert.match(calc('3!'), /disabled/);
  assert.ok(fn('graphing-calc').classList.contains('on'));
  nc.disableButtons([]);
  assert.strictEqual(d.querySelectorAll('button:disabled').length, 0);
  assert.strictEqual(calc('3!'), '6');
});

test('applyCalculator restores what createSharedCalc sent; the share pop-up updates with 7 arguments', () => {
  const a = load();
  a.fn('graphing-calc').click();
  a.d.getElementById('expr').value = '1+1';
  a.d.getElementById('share').click();
  const [[, data, version]] = a.named('createSharedCalc');
  assert.strictEqual(typeof data, 'string');
  assert.strictEqual(typeof version, 'string');
  a.nc.showSharedCalcPopup();
  a.nc.updateSharedCalcPopup('link-1', 'key-1', 0);
  a.d.getElementById('ptitle').value = 'Mine';
  a.d.getElementById('psave').click();
  assert.deepStrictEqual(a.named('updateSharedCalc')[0], ['updateSharedCalc', 'link-1', 'key-1', 'Mine', null, null, null, '1']);

  const b = load();
  b.nc.applyCalculator(data, '');
  assert.strictEqual(b.d.getElementById('expr').value, '1+1');
  assert.strictEqual(b.d.getElementById('result').textContent, '2');
  assert.ok(b.fn('graphing-calc').classList.contains('on'));
  assert.deepStrictEqual(b.errors, []);
});

test('brightness, test mode, profile, paste and the preview without a bridge', () => {
  const { d, nc, named } = load();
  nc.setBrightness('0.3');
  assert.strictEqual(d.getElementById('bright').value, '0.3');
  assert.strictEqual(named('updateBrightness').length, 0);
  d.getElementById('bright').dispatchEvent(new d.defaultView.Event('input'));
  assert.deepStrictEqual(named('updateBrightness'), [['updateBrightness', 0.3]]);
  nc.setTestMode();
  assert.ok(d.body.classList.contains('test'));
  d.getElementById('exit').click();
  nc.exitTestMode();
  assert.ok(!d.body.classList.contains('test'));
  nc.changeProfileImageToInitials('SL');
  d.getElementById('profile').click();
  assert.strictEqual(d.getElementById('profile').textContent, 'SL');
  d.getElementById('paste').click();
  nc.getClipboardContent('7*6');
  assert.strictEqual(d.getElementById('expr').value, '7*6');
  d.querySelector('#fns h4 button').click();
  for (const n of ['exit_test', 'showDrawer', 'getClipboardContent', 'navigateToStatsTutorial']) assert.ok(named(n).length, n);

  const p = load(false);
  p.nc.disableButtons(['cos']);
  assert.strictEqual(p.calc('6*7'), '42');
  p.d.getElementById('share').click();
  p.nc.startListeningToCalculatorIsAlive();
  assert.deepStrictEqual(p.errors, []);
});
