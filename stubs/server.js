// A stand-in for the restaurant's Socket.IO server, which can't be had here: it lets the app be tried.
// A socket that sends join:staff joins the room "staff" (with NOTIFY_TOKEN set, only with that token).
// Each line on standard input, a JSON array [event, data], is emitted to that room.
const http = require('http');
const readline = require('readline');
const WebSocket = require('ws');
const { Server } = require('socket.io');

// The app sends its join right behind "40". With ws's synchronous events socket.io could see the join
// before its namespace connect is done and close the link; without them the join waits its turn.
class Engine extends WebSocket.Server {
  constructor(options, callback) {
    super({ ...options, allowSynchronousEvents: false }, callback);
  }
}

const port = Number(process.env.PORT || 3000);
const token = process.env.NOTIFY_TOKEN || '';
const httpServer = http.createServer();
const io = new Server(httpServer, { wsEngine: Engine });

io.on('connection', (socket) => {
  socket.on('join:staff', (data) => {
    if (token && (!data || data.token !== token)) {
      console.error(`refused ${socket.id}: wrong token`);
      return;
    }
    socket.join('staff');
    console.error(`joined ${socket.id}`);
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  let packet = null;
  try {
    packet = JSON.parse(line);
  } catch (e) {
    // reported below
  }
  if (!Array.isArray(packet) || typeof packet[0] !== 'string') {
    console.error(`skipped, not a JSON array [event, data]: ${line}`);
    return;
  }
  io.to('staff').emit(packet[0], packet[1]);
  console.error(`sent ${packet[0]} to ${io.sockets.adapter.rooms.get('staff')?.size || 0} staff`);
});

httpServer.listen(port, '127.0.0.1', () => console.error(`listening on http://127.0.0.1:${port}`));
