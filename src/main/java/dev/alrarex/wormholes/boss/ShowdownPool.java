/*
 * Lets every trainer's Showdown battle against one boss or wave share that opponent's HP, stat
 * stages and turn order, by installing a JavaScript object into the script context of Cobblemon's
 * Showdown runner and calling it through reflection. hook() finds the runner's context, evaluates
 * HOOK once per context and caches the returned object along with the methods used to call it and
 * read its results. Every public method goes through call(), which passes a member name and
 * arguments and gets back a string; read, status, score and number() parse those strings. On the
 * script side, pools are keyed by id and members by Pokemon uuid, so a pool must exist and its
 * Pokemon must be joined before their battle attaches. Boss battles then hold their turn queue,
 * and step, flush, finish and cancel decide from Java which battle's action runs next.
 */
package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.battles.runner.ShowdownService;

import dev.alrarex.wormholes.Wormholes;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Shares a boss's HP, stages and turn order across every trainer's Showdown battle through a JavaScript
 * hook installed into the script context of Cobblemon's Showdown runner.
 */
public final class ShowdownPool {
    /**
     * Evaluating the script again in the same context returns the existing globalThis.hwBoss, so
     * pools and members survive. The script reads battleMap, BS and Dex unqualified from that
     * context's scope. It patches BattleStream._writeLine so that each battle's start runs attach
     * first. A boss battle's go is replaced from turn 1 on, so it queues beforeTurn and residual
     * and then marks itself held instead of running, and a non-boss OHKO move fails its accuracy
     * step as immune. Each shared hp setter rounds the value and clamps it between the pool's
     * floor and maxhp. Boosts are written into the pool only from turn 1 onward.
     */
    private static final String HOOK = """
            (function () {
              if (globalThis.hwBoss) return globalThis.hwBoss;
              const pools = new Map();
              const members = new Map(), slotsOf = new Map();
              let ohkoTest = false, ohkoBlocked = 0, ohkoThrough = 0;
              const alwaysHit = function (battle) {
                const proto = Object.getPrototypeOf(battle.actions);
                if (proto.hwAlwaysHit) return;
                proto.hwAlwaysHit = true;
                const step = proto.hitStepAccuracy;
                proto.hitStepAccuracy = function (targets, pokemon, move) {
                  if (!ohkoTest || !move || !move.ohko) return step.call(this, targets, pokemon, move);
                  if (this.battle.hwPool !== undefined && pokemon && !pokemon.hwBoss) ohkoThrough++;
                  return targets.map(() => true);
                };
              };
              const STATS = ['atk', 'def', 'spa', 'spd', 'spe', 'accuracy', 'evasion'];
              const toId = s => String(s).toLowerCase().replace(/[^a-z0-9]/g, '');
              const slot = function (battle, id) {
                const m = battle.dex.moves.get(id);
                if (!m || !m.exists) return null;
                const pp = Math.max(99, m.pp || 1);
                return { move: m.name, id: m.id, pp: pp, maxpp: pp, target: m.target, disabled: false, disabledSource: '', used: false };
              };
              const fit = function (battle, p, pool) {
                const ids = (pool.moves && pool.moves.length ? pool.moves : p.hwOwnMoves).slice();
                if (pool.extra && !ids.includes(pool.extra)) ids.push(pool.extra);
                const slots = ids.map(id => slot(battle, id)).filter(Boolean);
                if (!slots.length) return;
                p.baseMoveSlots = slots;
                p.moveSlots = slots.slice();
              };
              const battles = function (id) {
                const out = [];
                for (const [bid, stream] of battleMap) {
                  const b = stream.battle;
                  if (b && b.hwPool === id) out.push([bid, b]);
                }
                return out;
              };
              const bossOf = function (b) {
                for (const side of b.sides) for (const p of side.pokemon) if (p && p.hwBoss) return p;
                return null;
              };
              const foeOf = function (b) {
                for (const side of b.sides) for (const p of side.active) if (p && !p.hwBoss && !p.fainted && p.hp > 0) return p;
                return null;
              };
              const stateOf = b => b.ended ? 'ended' : !b.midTurn ? 'idle' : !b.hwHeld ? 'wait' : b.queue.peek() ? 'held' : 'done';
              const ban = function (p, pool) {
                if (p.hwBan) return;
                p.hwBan = true;
                const getMoves = p.getMoves;
                p.getMoves = function () {
                  const moves = getMoves.apply(this, arguments);
                  for (const m of moves) {
                    if (m && (pool.banned.has(m.id) || this.battle.dex.moves.get(m.id).ohko)) { m.disabled = true; m.disabledSource = 'boss'; }
                  }
                  return moves.length && moves.every(m => m.disabled) ? [] : moves;
                };
              };
              const hold = function (battle) {
                if (battle.hwGo) return;
                const go = battle.go;
                battle.hwGo = go;
                const spread = battle.actions.trySpreadMoveHit;
                battle.actions.trySpreadMoveHit = function (targets, pokemon, move, notActive) {
                  if (this.battle.hwSpread && pokemon && pokemon.hwBoss && move && move.category !== 'Status') move.spreadHit = true;
                  return spread.call(this, targets, pokemon, move, notActive);
                };
                battle.actions.hitStepAccuracy = function (targets, pokemon, move) {
                  if (move && move.ohko && pokemon && !pokemon.hwBoss) {
                    ohkoBlocked++;
                    for (const target of targets) this.battle.add('-immune', target, '[ohko]');
                    return targets.map(() => false);
                  }
                  return Object.getPrototypeOf(this).hitStepAccuracy.call(this, targets, pokemon, move);
                };
                battle.go = function () {
                  if (this.turn < 1 || this.ended || this.hwFree) return go.apply(this, arguments);
                  this.add('');
                  this.add('t:', Math.floor(Date.now() / 1000));
                  if (this.requestState) this.requestState = '';
                  if (!this.midTurn) {
                    this.queue.insertChoice({ choice: 'beforeTurn' });
                    this.queue.addChoice({ choice: 'residual' });
                    this.midTurn = true;
                  }
                  this.hwHeld = true;
                };
              };
              // A boss with a z item counts as holding that Z-Crystal while Showdown works out its Z-Moves, and only
              // then, so it keeps its real held item.
              const withZ = function (p, fn) {
                const pool = p && p.hwBoss !== undefined ? pools.get(p.hwBoss) : null;
                if (!pool || !pool.zItem) return fn();
                // its Z-Moves are rationed by the boss (BossDef.Ultimate), not by Showdown's one per battle, so hard
                // mode's second Light That Burns the Sky can go
                const was = p.item, used = p.side.zMoveUsed;
                p.item = pool.zItem;
                p.side.zMoveUsed = false;
                try { return fn(); } finally { p.item = was; p.side.zMoveUsed = used || p.side.zMoveUsed; }
              };
              const zwrap = function (battle) {
                if (battle.hwZ) return;
                battle.hwZ = true;
                const a = battle.actions;
                const can = a.canZMove, get = a.getZMove, active = a.getActiveZMove;
                a.canZMove = function (p) { return withZ(p, () => can.call(this, p)); };
                a.getZMove = function (m, p, skip) { return withZ(p, () => get.call(this, m, p, skip)); };
                a.getActiveZMove = function (m, p) { return withZ(p, () => active.call(this, m, p)); };
              };
              // A wave (Hoopa Unbound's legendaries, LegendWave): each member's HP and stages are shared by every trainer's
              // battle like a boss's, but it can faint (floor 0) and its battles run their turns as usual; a member
              // knocked out in another battle faints here before the next action runs.
              const share = function (p, pool) {
                Object.defineProperty(p, 'hp', { configurable: true, enumerable: true,
                  get() { return pool.hp; },
                  set(v) { if (typeof v === 'number' && !isNaN(v)) pool.hp = Math.max(pool.floor, Math.min(pool.maxhp, Math.round(v))); } });
                for (const key of ['maxhp', 'baseMaxhp']) {
                  Object.defineProperty(p, key, { configurable: true, enumerable: true, get() { return pool.maxhp; }, set(v) {} });
                }
                Object.defineProperty(p, 'boosts', { configurable: true, enumerable: true,
                  get() { return pool.boosts; },
                  set(v) { if (v && this.battle && this.battle.turn >= 1) for (const k of STATS) pool.boosts[k] = v[k] || 0; } });
              };
              const waveFaint = function (battle) {
                let any = false;
                for (const side of battle.sides) {
                  if (!side) continue;
                  for (const p of side.active) {
                    if (p && p.hwWave !== undefined && !p.fainted && !p.faintQueued && p.hp <= 0) { p.faint(); any = true; }
                  }
                }
                if (any) battle.faintMessages();
              };
              // One trainer's Pokemon against a boss and then the whole wave; each player has one Pokemon out at a time.
              // Cobblemon asks for doubles, and before anyone is sent out each side
              // becomes one slot; callIn grows the wild side later, so no slot is ever null. A doubles game counts
              // everyone on the field as adjacent (activePerHalf 2), which is what this needs: spread moves reach every
              // legendary, they all reach the trainer, and triples' rules (shifting, the swap to the centre at the end)
              // never run on odd sides. Only validTargetLoc assumes equal sides, so this battle gets its own. Once the
              // whole wild side has fainted the next turn waits for sendBack, or the trainer would be asked for a move
              // with nobody to use it on.
              const lopside = function (battle, wild, slots) {
                if (battle.gameType !== 'doubles') return;
                const trainer = battle.sides[1 - wild.n];
                trainer.active = trainer.active.slice(0, slots).map(() => null);
                trainer.slotConditions.length = slots;
                wild.active = wild.pokemon.map(() => null);
                battle.hwWild = wild;
                const nextTurn = battle.nextTurn;
                battle.nextTurn = function () {
                  if (this.hwFree && wild.active.every(p => p.fainted)) return;
                  return nextTurn.apply(this, arguments);
                };
                battle.validTargetLoc = function (targetLoc, source, targetType) {
                  if (targetLoc === 0) return true;
                  const sourceLoc = source.getLocOf(source);
                  const isFoe = targetLoc > 0;
                  if (Math.abs(targetLoc) > (isFoe ? source.side.foe : source.side).active.length) return false;
                  const isSelf = sourceLoc === targetLoc;
                  const isAdjacent = isFoe || Math.abs(targetLoc - sourceLoc) === 1;
                  switch (targetType) {
                    case 'randomNormal':
                    case 'scripted':
                    case 'normal':
                      return isAdjacent;
                    case 'adjacentAlly':
                      return isAdjacent && !isFoe;
                    case 'adjacentAllyOrSelf':
                      return isAdjacent && !isFoe || isSelf;
                    case 'adjacentFoe':
                      return isAdjacent && isFoe;
                    case 'any':
                      return !isSelf;
                  }
                  return false;
                };
              };
              const wavewrap = function (battle) {
                if (battle.hwWaveWrapped) return;
                battle.hwWaveWrapped = true;
                const runAction = battle.runAction;
                battle.runAction = function (action) {
                  try { waveFaint(this); } catch (e) {}
                  if (this.ended) return;
                  return runAction.apply(this, arguments);
                };
              };
              const attach = function (battle) {
                let n = 0, wild = null, slots = 1;
                if (!battle || !battle.sides) return n;
                for (const side of battle.sides) {
                  if (!side) continue;
                  for (const p of side.pokemon) {
                    const id = members.get(String(p.set.uuid));
                    const pool = id === undefined ? undefined : pools.get(id);
                    if (!pool) continue;
                    n++;
                    if (pool.wave) {
                      if (p.hwWave === id) continue;
                      share(p, pool);
                      p.hwWave = id;
                      wavewrap(battle);
                      continue;
                    }
                    if (pool.lopsided) { wild = side; slots = slotsOf.get(String(p.set.uuid)) || 1; }
                    if (p.hwBoss === id) continue;
                    Object.defineProperty(p, 'hp', { configurable: true, enumerable: true,
                      get() { return pool.hp; },
                      set(v) { if (typeof v === 'number' && !isNaN(v)) pool.hp = Math.max(pool.floor, Math.min(pool.maxhp, Math.round(v))); } });
                    for (const key of ['maxhp', 'baseMaxhp']) {
                      Object.defineProperty(p, key, { configurable: true, enumerable: true, get() { return pool.maxhp; }, set(v) {} });
                    }
                    Object.defineProperty(p, 'boosts', { configurable: true, enumerable: true,
                      get() { return pool.boosts; },
                      set(v) { if (v && this.battle && this.battle.turn >= 1) for (const k of STATS) pool.boosts[k] = v[k] || 0; } });
                    p.hwOwnMoves = p.baseMoveSlots.map(s => s.id);
                    fit(battle, p, pool);
                    p.hwBoss = id;
                    battle.hwPool = id;
                    hold(battle);
                    zwrap(battle);
                  }
                }
                const pool = battle.hwPool === undefined ? undefined : pools.get(battle.hwPool);
                if (pool) {
                  for (const side of battle.sides) {
                    if (!side) continue;
                    for (const p of side.pokemon) if (!p.hwBoss && p.hwWave === undefined) ban(p, pool);
                  }
                }
                if (wild && !battle.started) lopside(battle, wild, slots);
                return n;
              };
              const run = function (b, action, pool, echo) {
                const before = b.log.length;
                b.hwSpread = !!(pool && pool.together && pool.spread);
                try {
                  b.runAction(action);
                } catch (e) {
                  b.hwHeld = false;
                  b.hwError = String(e && e.stack || e);
                }
                b.hwSpread = false;
                if (echo) {
                  for (let i = b.log.length - 1; i >= before; i--) if (b.log[i].startsWith('|-zpower|')) b.log.splice(i, 1);
                }
                if (b.requestState || b.ended) b.hwHeld = false;
                const loud = b.log.slice(before).some(l => l && l !== '|' && !l.startsWith('|t:|') && l !== '|upkeep');
                b.sendUpdates();
                return loud || !b.hwHeld;
              };
              const describe = (bid, a) => bid + ':' + a.choice + (a.move ? ':' + a.move.id : '') + (a.pokemon && a.pokemon.hwBoss ? ':boss' : '');
              const writeLine = BS.BattleStream.prototype._writeLine;
              BS.BattleStream.prototype._writeLine = function (type, message) {
                const result = writeLine.call(this, type, message);
                const battle = this.battle;
                if (type === 'start' && battle && !battle.hwWrapped) {
                  battle.hwWrapped = true;
                  const start = battle.start;
                  battle.start = function () {
                    try { attach(this); } catch (e) { this.hwError = String(e && e.stack || e); }
                    if (ohkoTest) alwaysHit(this);
                    return start.apply(this, arguments);
                  };
                }
                return result;
              };
              globalThis.hwBoss = {
                attach(battleId) {
                  const stream = battleMap.get(battleId);
                  return String(stream ? attach(stream.battle) : -1);
                },
                pool(id, hp, maxhp) {
                  let p = pools.get(id);
                  if (!p) {
                    p = { hp: 1, maxhp: 1, floor: 1, boosts: {}, moves: null, extra: null, together: false, spread: false, banned: new Set() };
                    for (const k of STATS) p.boosts[k] = 0;
                    pools.set(id, p);
                  }
                  p.maxhp = Math.max(1, maxhp);
                  p.hp = Math.max(p.floor, Math.min(p.maxhp, hp));
                  return p.hp + '/' + p.maxhp;
                },
                read(id) {
                  const p = pools.get(id);
                  return p ? p.hp + '/' + p.maxhp + '/' + STATS.map(k => p.boosts[k] || 0).join(',') : '';
                },
                setup(id, moves) {
                  const p = pools.get(id);
                  if (!p) return 'none';
                  p.moves = moves ? String(moves).split(',').filter(Boolean) : null;
                  for (const [, b] of battles(id)) { const boss = bossOf(b); if (boss) fit(b, boss, p); }
                  return 'ok';
                },
                ban(id, moves) {
                  const p = pools.get(id);
                  if (!p) return 'none';
                  p.banned = new Set(String(moves || '').split(',').filter(Boolean).map(toId));
                  return String(p.banned.size);
                },
                ohkoTest(on) {
                  ohkoTest = String(on) === 'true';
                  if (ohkoTest) for (const [, stream] of battleMap) if (stream.battle) alwaysHit(stream.battle);
                  return ohkoTest + ' blocked ' + ohkoBlocked + ' got through ' + ohkoThrough;
                },
                target(moveId) {
                  const m = Dex.moves.get(moveId);
                  return m && m.exists ? m.target + '/' + m.category : '';
                },
                arm(id, move) {
                  const p = pools.get(id);
                  if (!p) return 'none';
                  p.extra = move ? toId(move) : null;
                  for (const [, b] of battles(id)) { const boss = bossOf(b); if (boss) fit(b, boss, p); }
                  return 'ok';
                },
                boost(id, changes) {
                  const p = pools.get(id);
                  if (!p) return '';
                  for (const part of String(changes).split(',')) {
                    const [k, v] = part.split(':');
                    if (STATS.includes(k)) p.boosts[k] = Math.max(-6, Math.min(6, (p.boosts[k] || 0) + Number(v)));
                  }
                  return STATS.map(k => p.boosts[k] || 0).join(',');
                },
                status(id) {
                  return battles(id).map(([bid, b]) => bid + '=' + stateOf(b) + '=' + b.turn + (b.hwError ? '=error' : '')).join(';');
                },
                error(battleId) {
                  const s = battleMap.get(battleId);
                  const e = s && s.battle ? s.battle.hwError : '';
                  if (s && s.battle) s.battle.hwError = '';
                  return e || '';
                },
                step(id) {
                  const pool = pools.get(id);
                  const list = battles(id).filter(([, b]) => stateOf(b) === 'held');
                  let out = '';
                  for (let guard = 0; guard < 64; guard++) {
                    let best = null, ties = 0;
                    for (const e of list) {
                      const b = e[1];
                      if (!b.hwHeld || b.ended) continue;
                      const a = b.queue.peek();
                      if (!a) continue;
                      if (!best) { best = e; ties = 1; continue; }
                      const d = b.comparePriority(a, best[1].queue.peek());
                      if (d < 0) { best = e; ties = 1; }
                      else if (d === 0 && Math.random() * ++ties < 1) best = e;
                    }
                    if (!best) return out;
                    const [bid, b] = best;
                    const action = b.queue.shift();
                    const together = pool && pool.together && action.choice === 'move' && action.pokemon && action.pokemon.hwBoss === id;
                    const loud = run(b, action, together ? pool : null, false);
                    out = describe(bid, action);
                    if (together) {
                      for (const [ob, o] of list) {
                        if (o === b || !o.hwHeld || o.ended) continue;
                        const i = o.queue.list.findIndex(x => x.choice === 'move' && x.pokemon && x.pokemon.hwBoss === id);
                        if (i < 0) continue;
                        const x = o.queue.list.splice(i, 1)[0];
                        run(o, x, pool, true);
                        out += ',' + describe(ob, x);
                      }
                      pool.together = false;
                      pool.spread = false;
                      return out;
                    }
                    if (loud) return out;
                  }
                  return out;
                },
                finish(id) {
                  let n = 0;
                  for (const [, b] of battles(id)) {
                    if (stateOf(b) !== 'done') continue;
                    b.hwHeld = false;
                    try {
                      b.nextTurn();
                    } catch (e) {
                      b.hwError = String(e && e.stack || e);
                    }
                    b.midTurn = false;
                    b.queue.clear();
                    b.sendUpdates();
                    n++;
                  }
                  const pool = pools.get(id);
                  if (pool) { pool.together = false; pool.spread = false; }
                  return String(n);
                },
                cancel(id, all) {
                  const acts = all ? ['move', 'beforeTurnMove', 'priorityChargeMove', 'switch', 'shift', 'megaEvo', 'megaEvoX',
                    'megaEvoY', 'runDynamax', 'terastallize', 'event'] : ['move', 'beforeTurnMove', 'priorityChargeMove'];
                  let n = 0;
                  for (const [, b] of battles(id)) {
                    const before = b.queue.list.length;
                    b.queue.list = b.queue.list.filter(a => !(a.pokemon && (all || a.pokemon.hwBoss === id) && acts.includes(a.choice)));
                    n += before - b.queue.list.length;
                  }
                  const pool = pools.get(id);
                  if (pool) { pool.together = false; pool.spread = false; }
                  return String(n);
                },
                together(id, spread) {
                  const p = pools.get(id);
                  if (p) { p.together = true; p.spread = !!spread; }
                  return 'ok';
                },
                transform(id, spec) {
                  const o = JSON.parse(spec);
                  const pool = pools.get(id);
                  if (!pool) return '0';
                  if (o.moves && o.moves.length) pool.moves = o.moves;
                  let n = 0, species = '';
                  for (const [, b] of battles(id)) {
                    const p = bossOf(b);
                    if (!p) continue;
                    if (o.level) { p.level = o.level; p.set.level = o.level; }
                    const sp = o.species ? b.dex.species.get(o.species) : p.species;
                    if (sp && sp.exists && p.setSpecies(sp, null)) {
                      p.baseSpecies = sp;
                      p.details = sp.name + ', ' + p.uuid + (p.level === 100 ? '' : ', L' + p.level) + (p.gender === '' ? '' : ', ' + p.gender) + (p.set.shiny ? ', shiny' : '');
                    }
                    if (o.ability) { p.setAbility(o.ability, null, true); p.baseAbility = p.ability; }
                    if (o.item) { p.item = toId(o.item); p.itemState = { id: p.item, target: p }; }
                    if (o.zitem) pool.zItem = toId(o.zitem);
                    fit(b, p, pool);
                    species = p.species.name + '/' + p.ability + '/' + p.item + '/L' + p.level + '/' + p.moveSlots.map(m => m.id).join(',');
                    n++;
                  }
                  return n + ':' + species;
                },
                score(battleId, moveId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b) return '0';
                  const p = bossOf(b), foe = foeOf(b);
                  if (!p || !foe) return '0';
                  const move = b.dex.getActiveMove(moveId);
                  if (!move || !move.exists || move.category === 'Status') return '0';
                  let dmg = 0;
                  try { dmg = b.actions.getDamage(p, foe, move, true); } catch (e) { dmg = 0; }
                  if (typeof dmg !== 'number' || isNaN(dmg)) dmg = 0;
                  return String(Math.min(dmg / Math.max(1, foe.hp), 1) + (dmg >= foe.hp ? 1 : 0));
                },
                callIn(battleId, packed) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b || !b.hwWild || b.ended) return 'none';
                  const wild = b.hwWild;
                  const Pokemon = wild.active[0].constructor;
                  if (!b.hwFree) b.hwAway = wild.pokemon.find(p => p.hwBoss !== undefined);
                  b.queue.clear();
                  b.midTurn = false;
                  b.hwHeld = false;
                  b.hwFree = true;
                  b.clearRequest();
                  for (const p of wild.active) p.isActive = false;
                  const team = b.getTeam({ team: packed }).map(set => new Pokemon(set, wild));
                  wild.pokemon = team;
                  wild.active = team.slice();
                  wild.pokemonLeft = team.length + 1;
                  while (wild.slotConditions.length < team.length) wild.slotConditions.push({});
                  team.forEach((p, i) => { p.position = i; p.isActive = true; });
                  try {
                    attach(b);
                    for (const p of team) b.actions.runSwitch(p);
                    b.nextTurn();
                  } catch (e) {
                    b.hwError = String(e && e.stack || e);
                  }
                  b.sendUpdates();
                  return b.sides.map(side => side.active.length).join('v');
                },
                settle(battleId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b || b.ended) return 'none';
                  try { waveFaint(b); } catch (e) { b.hwError = String(e && e.stack || e); }
                  b.sendUpdates();
                  return 'ok';
                },
                switching(battleId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  return b && !b.ended && b.requestState === 'switch' ? 'yes' : 'no';
                },
                flush(battleId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b || b.ended || !b.hwHeld) return '0';
                  const own = a => a.pokemon && a.pokemon.hwBoss === undefined && a.pokemon.hwWave === undefined
                    && (a.choice === 'instaswitch' || a.choice === 'runSwitch');
                  let n = 0;
                  for (let guard = 0; guard < 16; guard++) {
                    const i = b.queue.list.findIndex(own);
                    if (i < 0) break;
                    run(b, b.queue.list.splice(i, 1)[0], null, false);
                    n++;
                  }
                  return String(n);
                },
                sendBack(battleId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b || !b.hwAway || b.ended) return 'none';
                  const wild = b.hwWild, boss = b.hwAway;
                  b.queue.clear();
                  b.midTurn = false;
                  b.hwHeld = false;
                  b.hwFree = false;
                  b.clearRequest();
                  for (const p of wild.active) p.isActive = false;
                  wild.pokemon = [boss];
                  wild.active = [boss];
                  wild.pokemonLeft = 1;
                  boss.position = 0;
                  boss.isActive = true;
                  boss.isStarted = true;
                  boss.activeTurns = 0;
                  b.hwAway = null;
                  // a move locked in on the third legendary (Outrage) would aim past the one slot left
                  for (const p of b.sides[1 - wild.n].pokemon) if (p.lastMoveTargetLoc > 1) p.lastMoveTargetLoc = 1;
                  return 'ok';
                },
                turn(battleId) {
                  const s = battleMap.get(battleId);
                  const b = s && s.battle;
                  if (!b || b.ended || b.midTurn || b.requestState) return 'none';
                  try { b.nextTurn(); } catch (e) { b.hwError = String(e && e.stack || e); }
                  b.sendUpdates();
                  return 'ok';
                },
                join(uuid, id, slots) { members.set(uuid, id); slotsOf.set(uuid, Math.max(1, Math.min(2, Number(slots) || 1))); return 'ok'; },
                wave(id) {
                  const p = pools.get(id);
                  if (!p) return 'none';
                  p.wave = true;
                  p.floor = 0;
                  return 'ok';
                },
                lopsided(id) {
                  const p = pools.get(id);
                  if (p) p.lopsided = true;
                  return 'ok';
                },
                leave(uuid) { members.delete(uuid); slotsOf.delete(uuid); return 'ok'; },
                drop(id) {
                  pools.delete(id);
                  for (const [k, v] of [...members]) if (v === id) { members.delete(k); slotsOf.delete(k); }
                  return 'ok';
                }
              };
              return globalThis.hwBoss;
            })()
            """;

    /**
     * The script context the hook was last evaluated in, compared by identity in hook(), so a new
     * context from a restarted runner triggers a fresh evaluation.
     */
    @Nullable private static Object installedFor;
    /**
     * The object returned by evaluating HOOK; it stays null until an install succeeds.
     */
    @Nullable private static Object hook;
    /**
     * Looked up on the class of the value returned by eval at install time, so this class needs no
     * compile-time type for the script value.
     */
    @Nullable private static Method invokeMember;
    /**
     * Turns each member's result into a Java String; every member of the script object returns a
     * string.
     */
    @Nullable private static Method asString;
    /**
     * Cached for the runner class held in serviceType and looked up again only when the runner's
     * class changes.
     */
    @Nullable private static Method getContext;
    /**
     * The runner class whose getContext is cached; while it matches, the reflective lookup is
     * skipped.
     */
    @Nullable private static Class<?> serviceType;
    /**
     * Once set, neither the missing-context warning nor the install error is logged again,
     * whichever set it first.
     */
    private static boolean warned;
    /** Whether OHKO moves are made to always hit, to test that the boss blocks them. */
    public static boolean ohkoTest;

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ShowdownPool() {
    }

    /** Whether the hook is installed in Showdown's script context. */
    public static boolean available() {
        // hook() installs lazily, so this check can itself evaluate the script into a new context.
        return hook() != null;
    }

    /**
     * Whether the hook was installed into a new script context during this call, which leaves behind every
     * pool and member kept in the old one.
     */
    public static boolean reinstalled() {
        // Captures the context identity before hook() can replace it.
        var before = installedFor;
        hook();
        // A first install also counts as a reinstall here, since before is null. If hook() fails
        // without reaching a context, the field is unchanged and this returns false.
        return installedFor != before;
    }

    /** Creates or updates a pool's HP, clamped between its floor and its max. */
    public static void pool(String id, int hp, int max) {
        // If the pool is missing, the script first creates it with hp 1, maxhp 1, floor 1 and all
        // stages 0. It then sets maxhp to at least 1 and clamps hp to floor..maxhp, so pool("x",
        // 0, 500) leaves 1/500 unless wave() has lowered the floor to 0. The returned "hp/max"
        // string is ignored.
        call("pool", id, hp, max);
    }

    /** The pool's current state, or null if there is no such pool. */
    @Nullable
    public static State read(String id) {
        // The script answers "hp/max/s1,s2,..." with its seven stages, or an empty string when the
        // pool is unknown.
        var v = call("read", id);
        // Null means the hook is unavailable or the call failed; empty means no such pool. Both
        // read as null.
        if (v == null || v.isEmpty()) return null;
        var parts = v.split("/");
        try {
            // The array is sized from BossDef.STATS rather than the script's own list, so stages()
            // copies only as many values as both sides have.
            var stages = new int[BossDef.STATS.size()];
            // Without a third part the stages stay all 0.
            if (parts.length > 2) stages(parts[2], stages);
            return new State(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), stages);
        } catch (RuntimeException e) {
            // A malformed number anywhere gives null, the same as a missing pool.
            return null;
        }
    }

    /** Fills the stage array (indexed by BossDef.STATS) from the JS comma form, trusting nothing
     *  about its length. */
    static void stages(String csv, int[] into) {
        // For example, "1,-2,0" into a seven-slot array gives [1,-2,0,0,0,0,0]. A value that isn't
        // an integer throws NumberFormatException, which read turns into null.
        var vals = csv.split(",");
        for (var i = 0; i < into.length && i < vals.length; i++) into[i] = Integer.parseInt(vals[i]);
    }

    /** Replaces the boss's moves with the comma-separated list, or gives it back its own when null. */
    public static void setup(String id, @Nullable String moves) {
        // Null is sent as "", which the script treats as false and turns into moves = null. The
        // boss in each of the pool's battles is then refitted from the moves it had when it
        // attached. When refitting, the extra move from arm is appended unless already present,
        // unknown ids are dropped, and each slot gets at least 99 PP. If no valid id remains, the
        // old slots stay.
        call("setup", id, moves == null ? "" : moves);
    }

    /** Adds one extra move to the boss's set, or clears it when null. */
    public static void arm(String id, @Nullable String move) {
        // The script stores the move through toId, which lowercases it and strips everything but
        // letters and digits, so "Hyper Beam" becomes "hyperbeam". It then refits the boss in each
        // of the pool's battles, as setup does. "" clears the extra move.
        call("arm", id, move == null ? "" : move);
    }

    /** Changes the pool's stages by "stat:delta" pairs, clamped to ±6, and returns them all. */
    @Nullable
    public static String boost(String id, String changes) {
        // Each delta is added to the current stage and clamped, so atk 5 with "atk:2,spe:-1"
        // becomes atk 6 and spe -1. Keys that aren't one of the seven stats are skipped. It
        // returns the seven stages comma-joined, empty for an unknown pool, or null if the hook is
        // unavailable.
        return call("boost", id, changes);
    }

    /** Every live battle with a boss: id, phase, turn, and anything gone wrong. */
    public static Map<String, String[]> status(String id) {
        // Insertion order keeps the order in which the script walks battleMap.
        var out = new LinkedHashMap<String, String[]>();
        // Each entry is "battleId=state=turn", with "=error" appended while hwError is set, and
        // entries are joined by ";". State is ended; idle when not mid-turn; wait when mid-turn
        // but not held; held when actions remain queued; or done when held with an empty queue.
        var v = call("status", id);
        if (v == null || v.isEmpty()) return out;
        for (var one : v.split(";")) {
            var p = one.split("=");
            // Entries with fewer than three parts are skipped. The whole split array is kept, so
            // [1] is the state, [2] the turn and [3], if present, "error".
            if (p.length >= 3) out.put(p[0], p);
        }
        return out;
    }

    /** The last error the hook hit in a battle, or empty; reading it clears it. */
    public static String error(String battleId) {
        // The script returns the battle's hwError and resets it to empty, so a second read stays
        // empty until a new failure. Errors come from attach at battle start, run, finish, callIn,
        // settle and turn.
        return text("error", battleId);
    }

    /**
     * Runs the held actions of the pool's battles in priority order until one does something visible.
     * Returns what ran, or empty when nothing did.
     */
    public static String step(String id) {
        // Among the pool's held battles, each round picks the battle whose next action comes first
        // by comparePriority. The k-th tied battle replaces the pick with probability 1/k, so ties
        // are uniform. If together is set and the action is the boss's move, the boss's first
        // queued move in every other held battle runs too, with their '-zpower' lines removed, and
        // the flags reset. Otherwise rounds continue until an action logs more than timestamps or
        // upkeep, or its battle stops being held, for at most 64 rounds. It returns
        // "bid:choice[:move][:boss]", comma-joined when together.
        return text("step", id);
    }

    /** Ends the turn in every battle whose held queue has run out. Returns how many. */
    public static int finish(String id) {
        // Only battles in the done state count. For each one, the script clears hwHeld, calls
        // nextTurn (recording any error in hwError), resets midTurn, clears the queue and sends
        // updates. It also resets the pool's together and spread flags. The result is -1 when the
        // hook is unavailable.
        return number(call("finish", id));
    }

    /**
     * Takes the boss's queued moves out of every battle, or every Pokemon's queued actions when everyone
     * is true. Returns how many were taken out.
     */
    public static int cancel(String id, boolean everyone) {
        // Without everyone, only move, beforeTurnMove and priorityChargeMove actions of the boss
        // are removed. With it, those choices plus switch, shift, mega evolution, dynamax,
        // terastallize and event actions of any Pokemon are removed. The count is summed over all
        // the pool's battles, and together and spread are reset as in finish.
        return number(call("cancel", id, everyone));
    }

    /** Makes the boss's next move run in every battle at once; with spread, a damaging one counts as a
     *  spread hit. */
    public static void together(String id, boolean spread) {
        // The flags are read by the next step that runs a boss move, and step, finish and cancel
        // clear them. With spread, run sets hwSpread, so the patched trySpreadMoveHit marks the
        // boss's non-Status moves as spread hits. An unknown pool is ignored.
        call("together", id, spread);
    }

    /** Bans the listed moves for the trainers fighting the boss; OHKO moves are always banned. */
    public static void ban(String id, List<String> moves) {
        // The script replaces the ban set with the toId form of each name, so "Fissure" and
        // "fissure" match. Each trainer Pokemon's getMoves wrapper reads pool.banned on every
        // call, so a new list also applies to Pokemon attached earlier. It disables matching or
        // OHKO moves with source 'boss', and returns an empty list instead of one whose every move
        // is disabled.
        call("ban", id, String.join(",", moves));
        // a freshly installed hook starts with the test off
        if (ohkoTest) {
            // Turning the test on also wraps hitStepAccuracy on every battle now in battleMap.
            // Each actions prototype is wrapped only once, so sending it again leaves that wrapper
            // as it is.
            call("ohkoTest", true);
        }
    }

    /** Turns the OHKO test on or off and returns how many OHKO moves were blocked and got through. */
    @Nullable
    public static String ohkoTest(boolean on) {
        // The field is set first, so later ban calls restore the test after a reinstall.
        ohkoTest = on;
        // The script answers "true blocked N got through M". The counters live in the script
        // context and are not reset by this call.
        return call("ohkoTest", on);
    }

    /** A move's target and category as "target/category", or empty for an unknown move. */
    public static String target(String moveId) {
        // The script looks the id up in Dex.moves and answers "target/category"; an unknown id or
        // an unavailable hook both give "".
        return text("target", moveId);
    }

    /** How well the move would do against the boss's foe: the share of its HP taken, plus 1 if it
     *  knocks it out. */
    public static double score(String battleId, String moveId) {
        // The script takes the boss and the first active, unfainted non-boss Pokemon with HP left,
        // then calls getDamage(boss, foe, move, true). Damage 60 against 200 HP scores 0.3, while
        // 250 against 200 scores 1 + 1 = 2. A status move, an unknown move, no battle, no boss or
        // no foe scores 0.
        var v = call("score", battleId, moveId);
        try {
            return v == null ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // Both an unavailable hook and unparseable text score 0.
            return 0;
        }
    }

    /** Changes the boss's species, level, ability, item, Z item or moves in every battle from a JSON spec.
     *  Returns how many bosses it changed and what the last one became. */
    public static String transform(String id, String spec) {
        // The spec keys are moves, level, species, ability, item and zitem. A non-empty moves
        // replaces the pool's list. For each boss, species is swapped with details rebuilt only if
        // setSpecies succeeds, the item gets a fresh itemState, and zitem is stored on the pool,
        // which lends it only while Showdown computes Z-Moves. The boss is then refitted. An
        // unknown pool gives "0", no boss gives "0:", and invalid JSON gives "".
        return text("transform", id, spec);
    }

    /** Hooks the pool's members in a battle. Returns how many it found, or -1 for an unknown battle. */
    public static int attach(String battleId) {
        // The count includes members already hooked in that battle, and battle start runs the same
        // attach by itself. Wave members get shared HP and stages and a runAction that faints them
        // first. A boss additionally has its own moves remembered and refitted, and its battle
        // held and Z-wrapped. Afterwards every other Pokemon gets the ban filter. A lopsided
        // member reshapes an unstarted battle.
        return number(call("attach", battleId));
    }

    /**
     * Makes the pool a wave: each member's HP and stages are shared by every trainer's battle like a
     * boss's, but unlike a boss the wave can faint, and its battles run their turns through Showdown as
     * usual instead of being held.
     */
    public static void wave(String id) {
        // The pool must already exist, or the script answers 'none'. The flag must be set before
        // the members' battles attach, since attach chooses wave or boss handling from it. A floor
        // of 0 lets shared HP reach 0, so settle or the wrapped runAction can faint the member.
        call("wave", id);
    }

    /**
     * Sends one trainer's Pokemon out against a wild side instead of a second trainer: each player has
     * one out at a time.
     */
    public static void lopsided(String id) {
        // The flag is read by attach, which reshapes only doubles battles that haven't started.
        // The trainer side is cut to the slots given at join, and the wild side gets one slot per
        // Pokemon. The battle gets its own validTargetLoc, where any foe slot is adjacent and an
        // ally slot is adjacent only one position away. Its nextTurn skips turns while hwFree is
        // set and the whole wild side has fainted.
        call("lopsided", id);
    }

    /**
     * Replaces the wild side with the packed team, keeping the boss aside for sendBack. Returns the sizes
     * of both sides, such as "1v3".
     */
    public static String callIn(String battleId, String packed) {
        // This needs a battle reshaped by a lopsided pool, or the answer is "". Only the first
        // call before sendBack sets the boss aside, so calling it again keeps that boss. The
        // queue, request and hold are cleared, and the packed team is built with the current wild
        // Pokemon's constructor. pokemonLeft is set to the team size plus one, and each member is
        // attached and switched in before nextTurn. The answer lists active sizes in side order.
        return text("callIn", battleId, packed);
    }

    /** Faints any wave member in the battle whose shared HP has run out. */
    public static void settle(String battleId) {
        // For each active wave member that isn't already fainted or queued to faint and has HP at
        // or below 0, the script calls faint, then runs faintMessages once if any fainted. The
        // wrapped runAction does the same before every action, so this covers a battle with no
        // action running.
        call("settle", battleId);
    }

    /** Whether the battle is waiting on a switch choice. */
    public static boolean switching(String battleId) {
        // The answer is false when the battle is ended or unknown, or when the hook is
        // unavailable.
        return "yes".equals(call("switching", battleId));
    }

    /** Runs the trainers' queued switch-ins in a held battle. Returns how many ran. */
    public static int flush(String battleId) {
        // Only a held battle is flushed, otherwise 0. The script repeatedly takes the first
        // instaswitch or runSwitch action of a Pokemon that is neither boss nor wave member out of
        // the queue and runs it, at most 16 times.
        return number(call("flush", battleId));
    }

    /** Puts the boss back as the wild side's only Pokemon after callIn. */
    public static void sendBack(String battleId) {
        // This needs a boss set aside by callIn. The wild side becomes the boss alone at position
        // 0 with activeTurns 0. Clearing hwFree makes the wrapped go hold turns again and stops
        // nextTurn from waiting. The trainers' remembered target slots above 1 are pulled back to
        // 1. No new turn is started here; turn does that.
        call("sendBack", battleId);
    }

    /**
     * Starts the next turn only when the battle is idle, meaning not ended, not mid-turn and with
     * no request pending; otherwise the script answers 'none'. An error thrown by nextTurn is kept
     * in hwError, and updates are sent either way.
     */
    public static void turn(String battleId) {
        // The result is ignored, so callers check status or error to see what happened.
        call("turn", battleId);
    }

    /**
     * A member joined this way gets a single trainer slot in a lopsided battle.
     */
    public static void join(String pokemonUuid, String id) {
        join(pokemonUuid, id, 1);
    }

    /** Adds a Pokemon to a pool; slots (1 or 2) is how many the trainer side gets in a lopsided battle. */
    public static void join(String pokemonUuid, String id, int slots) {
        // The script clamps slots to 1..2 and reads a non-number as 1, so 5 becomes 2. Membership
        // is keyed by uuid, so joining again moves a Pokemon to the new pool. It takes effect only
        // at attach, which looks members up by set.uuid.
        call("join", pokemonUuid, id, String.valueOf(slots));
    }

    /**
     * Forgets the Pokemon's pool and slot count, so later attaches skip it.
     */
    public static void leave(String pokemonUuid) {
        // Only the maps change; a Pokemon already attached keeps its hp, maxhp and boosts
        // redirected to the pool.
        call("leave", pokemonUuid);
    }

    /**
     * Deletes the pool and every member mapped to it, so later attaches find nothing for them.
     */
    public static void drop(String id) {
        // Properties already redefined in attached battles still close over the old pool object.
        call("drop", id);
    }

    /**
     * Both a failed call and unparseable text give -1, which attach also uses for an unknown
     * battle, so finish, cancel and flush report -1 on failure.
     */
    private static int number(@Nullable String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Maps a failed call to "", so callers can't tell failure from an empty answer.
     */
    private static String text(String member, Object... args) {
        var s = call(member, args);
        return s == null ? "" : s;
    }

    @Nullable
    private static String call(String member, Object... args) {
        // May evaluate the script first, so any call can be the one that installs it.
        var h = hook();
        if (h == null) return null;
        try {
            // The varargs array is passed as invokeMember's Object[] parameter; ints and booleans
            // arrive boxed and reach the script as numbers and booleans.
            var value = invokeMember.invoke(h, member, args);
            // Each script member returns a string, so asString's result is cast directly.
            return (String) asString.invoke(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Unlike install failures, every failed call is logged.
            Wormholes.LOGGER.error("Boss Showdown call {} failed", member, e);
            return null;
        }
    }

    @Nullable
    private static Object hook() {
        try {
            // The runner is fetched on every call, so a replaced runner or context is noticed on
            // the next call.
            var service = ShowdownService.Companion.getService();
            if (service.getClass() != serviceType) {
                try {
                    // getMethod finds only public methods, so a runner without a public getContext
                    // counts as having no script context.
                    getContext = service.getClass().getMethod("getContext");
                } catch (NoSuchMethodException e) {
                    if (!warned) {
                        Wormholes.LOGGER.warn("Showdown runner {} has no script context, so boss battles can't be shared",
                                service.getClass().getName());
                        warned = true;
                    }
                    // Returning null makes every call a no-op that gives null.
                    return null;
                }
                serviceType = service.getClass();
            }
            var context = getContext.invoke(service);
            // A runner that has no context yet gives null here and is tried again on the next
            // call.
            if (context == null) return null;
            // The script is evaluated again only when the context differs or no hook is held yet;
            // in a context that already holds the object, evaluating returns that same object.
            if (context != installedFor || hook == null) {
                // The context's eval(String, CharSequence) is found reflectively and called with
                // the language id "js".
                var eval = context.getClass().getMethod("eval", String.class, CharSequence.class);
                var value = eval.invoke(context, "js", HOOK);
                // Both methods are resolved on the returned value's class before anything is
                // stored, so if a lookup throws, the old state stays and the install is tried
                // again on the next call.
                invokeMember = value.getClass().getMethod("invokeMember", String.class, Object[].class);
                asString = value.getClass().getMethod("asString");
                hook = value;
                // installedFor is set last, which is what reinstalled() compares against.
                installedFor = context;
            }
            return hook;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only the first install error is logged, and it also silences the missing-context
            // warning.
            if (!warned) Wormholes.LOGGER.error("Couldn't install the boss hook into Showdown", e);
            warned = true;
            return null;
        }
    }

    /** A pool's HP, max HP and stages, the stages indexed like BossDef.STATS. */
    public record State(int hp, int max, int[] stages) {
    }
}
